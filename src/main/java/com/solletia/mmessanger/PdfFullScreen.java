package com.solletia.mmessanger;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.solletia.util.DbUtil;
import com.solletia.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class PdfFullScreen extends Activity implements View.OnClickListener
{
    private static String TAG = "pdfFullScreen";

    private ProgressBar bar;
    private Button mButtonPrevious;
    private Button mButtonNext;
    private PhotoView mPdfView;
    private PdfRenderer mPdfRenderer;
    private PdfRenderer.Page mCurrentPage;
    private Timer timerToCloseActivity;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdfactivity);
        ActionBar actionBar = getActionBar();

        // setDisplayOptions replaces all display flags with SHOW_CUSTOM. The setters below then
        // switch individual flags back on, so this call must stay first.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_title_center);

        //Abilita l'apparizione del pulsante per l'indietro
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.back);

        bar = (ProgressBar)findViewById(R.id.progressBar);

        mButtonPrevious = (Button) findViewById(R.id.previous);
        mButtonNext = (Button) findViewById(R.id.next);
        mPdfView = (PhotoView) findViewById(R.id.pdfImage);
        mButtonPrevious.setOnClickListener(this);
        mButtonNext.setOnClickListener(this);

        loadPdf();
    }

    /**
     * Loads the PDF.
     */
    private void loadPdf()
    {
        try
        {
            // The path comes from the "Userguide.pdf" config entry. If that entry is missing, no
            // renderer is created and no close timer is started.
            String pdfUriPath = DbUtil.getDbUtil().getStringConfig("Userguide.pdf");
            if (pdfUriPath != null)
            {
                try
                {
                    Log.d(TAG, "ATEST found path in database " + pdfUriPath);
                    Util.getBytesFromFile(pdfUriPath, this);
                    File folder = getExternalFilesDir(null);
                    new File(folder, "temp.pdf");
                    // PdfRenderer needs a seekable descriptor, which getSeekableFileDescriptor
                    // supplies.
                    mPdfRenderer = new PdfRenderer(getSeekableFileDescriptor(pdfUriPath));
                    Log.d(TAG, "about to show page");
                    showPage(0);
                    Log.d(TAG, "page seen");

                    mButtonPrevious.setVisibility(View.VISIBLE);
                    mButtonNext.setVisibility(View.VISIBLE);

                    closeActivityAfterTimeout(60);
                    Log.d(TAG, "end");
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch(Exception e)
        {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        if(menuItem.getItemId() == android.R.id.home)
        {
            // Leaving by the Up button also gives the flip-back timer 30 seconds.
            ShopsActivity.getShopsActivity().startTimerToFlipBackToHome(30);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }


    /**
     * Shows the next or previous PDF page when next or previous button is clicked.
     * @param aView
     */
    @Override
    public void onClick(View aView)
    {
        Log.d(TAG, "we had a click");
        switch (aView.getId())
        {
            case R.id.next:
            {
                // PdfRenderer exists only from Lollipop (API 21) on, so page turns are skipped on
                // older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    showPage(mCurrentPage.getIndex() + 1);
                    closeActivityAfterTimeout(60);
                }
                break;
            }
            case R.id.previous:
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    showPage(mCurrentPage.getIndex() - 1);
                    closeActivityAfterTimeout(60);
                }
                break;
            }
        }
    }


    /**
     * A utility function that's to display the page index at the given position.
     * @param index
     */
    private void showPage(int index)
    {
        // Out-of-range indexes are ignored. Pressing next on the last page or previous on the
        // first page therefore does nothing.
        if (mPdfRenderer.getPageCount() <= index || index < 0)
        {
            return;
        }
        // Close the current page before opening another one.
        Log.d(TAG, "page seen 1");
        // PdfRenderer allows only one open page at a time. Opening a second page while one is open
        // throws IllegalStateException.
        if(mCurrentPage != null)
        {
            mCurrentPage.close();
        }
        Log.d(TAG, "page seen 2");
        // Use `openPage` to open a specific page in PDF.
        mCurrentPage = mPdfRenderer.openPage(index);

        // Important: the destination bitmap must be ARGB (not RGB).
        Bitmap bitmap = Bitmap.createBitmap(mCurrentPage.getWidth(), mCurrentPage.getHeight(), Bitmap.Config.ARGB_8888);

        // Here, we render the page onto the Bitmap.
        // To render a portion of the page, use the second and third parameter. Pass nulls to get the default result.
        // Pass either RENDER_MODE_FOR_DISPLAY or RENDER_MODE_FOR_PRINT for the last parameter.
        mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

        // We are ready to show the Bitmap to user.
        mPdfView.setImageBitmap(bitmap);
        Log.d(TAG, "about to update UI");
        updateUi();
    }


    private void updateUi()
    {
        int index = mCurrentPage.getIndex();
        int pageCount = mPdfRenderer.getPageCount();
        // index is 0-based and the title shows index + 1. With 12 pages, index 0 disables
        // previous, and index 11 disables next because 12 < 12 is false.
        mButtonPrevious.setEnabled(0 != index);
        mButtonNext.setEnabled(index + 1 < pageCount);
        try
        {
            ((TextView) getActionBar().getCustomView().findViewById(R.id.title_center))
                    .setText(getString(R.string.userguide_with_index, (index + 1), pageCount));
        }
        catch(Exception e)
        {
            Log.e(TAG, "error setting title");
            e.printStackTrace();
        }
    }

    /**
     * Closes this activity after a set amount of time
     * @param time The time in seconds to wait after which the activity will be closed
     */
    public void closeActivityAfterTimeout(final int time)
    {
        //give 30 seconds more grace period before letting the DrawerActivity window timeout and flip back to home
        ShopsActivity.getShopsActivity().startTimerToFlipBackToHome(time + 30);

        // Only the newest timer may close the activity. Each page turn restarts the full timeout.
        if(timerToCloseActivity != null)
        {
            timerToCloseActivity.cancel();
        }
        timerToCloseActivity = new Timer();
        timerToCloseActivity.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                Log.i(TAG, "running timer to close activity");
                PdfFullScreen.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // After the timeout, the flip-back timer is reset to 30 seconds before
                        // this activity finishes.
                        ShopsActivity.getShopsActivity().startTimerToFlipBackToHome(30);
                    }
                });
                finish();
            }
        }, TimeUnit.SECONDS.toMillis(time));
    }

    /**
     * Obtains a seekable [FileDescriptor] for the PDF to render.
     * If the fileUri is an existing path, the method returns the [FileDescriptor]
     * associated with this path. A relative path is opened inside the app files directory,
     * any other path is opened through the content resolver as a file:// uri.
     */
    protected ParcelFileDescriptor getSeekableFileDescriptor(String fileUri)
            throws IOException
    {

        File pdfFile = null;
        pdfFile = new File(fileUri);
        if(pdfFile.exists())
        {
            return ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        // isAnAsset only checks for a leading "/". A relative path such as "guide.pdf" opens
        // filesDir/guide.pdf, while an absolute path that does not exist goes to the content
        // resolver in "r" mode.
        if(isAnAsset(fileUri))
        {
            pdfFile = new File(getFilesDir(), fileUri);
            return ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        else
        {
            URI uri = URI.create(String.format("file://%s", fileUri));
            ParcelFileDescriptor floc = getContentResolver().openFileDescriptor(Uri.parse(uri.toString()), "r");
            return floc;
        }
    }



    @Override
    protected void onDestroy()
    {
        if(timerToCloseActivity != null)
        {
            timerToCloseActivity.cancel();
        }
        if(mCurrentPage != null)
        {
            mCurrentPage.close();
            mCurrentPage = null;
        }
        if(mPdfRenderer != null)
        {
            mPdfRenderer.close();
            mPdfRenderer = null;
        }
        super.onDestroy();
    }

    private boolean isAnAsset(String fileUri)
    {
        return !fileUri.startsWith("/");
    }
}
