/*
 * Static helpers used across the messenger app: byte-array joining and splitting around a "||"
 * delimiter, big-endian encoding of primitives, extension and conference-room parsing for SIP
 * text, date formatting, reachability checks, update and user-guide downloads, and device actions
 * such as reboot and view enabling. Config values come from DbUtil.getDbUtil(), and several
 * methods reach the AppContext, MainActivity and ServiceSMAP singletons, so those must exist
 * before the calls. Threading differs: checkForUpdate and downlandUserGuide run AsyncTasks, while
 * both isUrlReachable overloads block the calling thread.
 */
package com.solletia.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.solletia.appearcrew.R;
import com.solletia.mmessanger.AppContext;
import com.solletia.mmessanger.BuildConfig;
import com.solletia.mmessanger.MainActivity;
import com.solletia.mmessanger.ServiceSMAP;
import com.solletia.mmessanger.SettingsFragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.sql.Blob;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Util {
	/**
	 * Name of the update file from the last pair in the version list; written by UpdateCheckTask
	 * on its worker thread and reset to empty at the start of each check.
	 */
	static String fileName;
	/**
	 * A way to return the bytes without each byte array needing to be the same
	 * size. The method is passed an ArrayList containing each of the byte
	 * arrays. It will interleave the delimeter between each of the byte arrays
	 */

	public static byte[] concat(List<byte[]> list) {
		try {
			// Joins with the UTF-8 bytes of "||": {"a","bc"} becomes the five bytes of "a||bc"; an
			// empty or null list gives null.
			return concat(list, "||".getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	private static byte[] concat(List<byte[]> list, byte[] delimeter) {
		if (list == null || delimeter == null || list.size() == 0) {
			return null;
		}

		// Starts empty and is copied anew on each append, so the delimiter goes only between items
		// and never after the last one.
		byte[] returnVal = new byte[] {};

		for (int i = 0; i < list.size(); i++) {
			returnVal = appendByte(returnVal, list.get(i));
			if (i != list.size() - 1) {
				returnVal = appendByte(returnVal, delimeter);
			}
		}

		return returnVal;
	}

	/**
	 * Add byte2 to the end of byte1
	 */
	public static byte[] appendByte(byte[] byte1, byte[] byte2) {
		// Both arguments must be non-null; the result is a new array of the combined length and
		// neither input is changed.
		byte[] returnVal = new byte[byte1.length + byte2.length];
		System.arraycopy(byte1, 0, returnVal, 0, byte1.length);
		System.arraycopy(byte2, 0, returnVal, byte1.length, byte2.length);
		return returnVal;
	}

	public static List<byte[]> split(byte[] bytes) {
		try {
			// Reverse of concat: "a||bc" splits into {"a","bc"}; null or empty input gives null,
			// and input without the delimiter comes back as a single item.
			return split(bytes, "||".getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	private static List<byte[]> split(byte[] bytes, byte[] delimeter) {
		List<byte[]> list = new ArrayList<byte[]>();
		if (bytes == null || delimeter == null || bytes.length == 0) {
			return null;
		}

		int index = firstInstanceOf(delimeter, bytes);
		int index2 = 0;
		byte[] temp;

		while (index != -1) {
			// index is relative to the slice that starts at index2, so it is both the item length
			// and the copy length. Trace for "a||bc": index 1 copies "a", index2 becomes 3, and
			// the search in "bc" then finds nothing.
			temp = new byte[index];
			System.arraycopy(bytes, index2, temp, 0, index);
			index2 = index2 + index + delimeter.length;
			index = firstInstanceOf(delimeter, subBytes(bytes, index2));
			list.add(temp);
		}

		// add the last one
		list.add(subBytes(bytes, index2));

		return list;
	}

	public static byte[] subBytes(byte[] bytes, int begin) {
		// Copies from begin to the end with no range check; begin equal to the length gives an
		// empty array.
		byte[] returnVal = new byte[bytes.length - begin];
		System.arraycopy(bytes, begin, returnVal, 0, bytes.length - begin);
		return returnVal;
	}

	/**
	 * @param input
	 *            the bytes we want to see if they exist in working
	 * @param working
	 *            the bytes we are looking through to see if input exists in
	 *            it
	 * @return index of the first occurrence of input in working, or -1
	 */
	public static int firstInstanceOf(byte[] input, byte[] working) {
		if (working == null || input == null || working.length == 0
				|| input.length == 0) {
			return -1;
		}

		// Brute-force scan: each start position where the whole input still fits is compared byte
		// by byte, and the first full match wins, so {2,3} in {1,2,3} returns 1.
		for (int i = 0; i < working.length - input.length + 1; i++) {
			int j = i;
			for (int k = 0; k < input.length; k++, j++) {
				Byte a = new Byte(working[j]);
				Byte b = new Byte(input[k]);

				if (a.compareTo(b) != 0) {
					break;
				}
				if (k == input.length - 1) {
					return i;
				}
			}
		}
		return -1;

	}

	public static String asHex(byte buf[]) {
		StringBuffer strbuf = new StringBuffer(buf.length * 2);
		int i;
		for (i = 0; i < buf.length; i++) {
			// Masks each byte to 0..255 and pads values below 16 with a zero, so every byte
			// becomes two lowercase hex digits: 10 gives "0a" and -1 gives "ff".
			if (((int) buf[i] & 0xff) < 0x10)
				strbuf.append("0");

			strbuf.append(Long.toString((int) buf[i] & 0xff, 16));
		}

		return strbuf.toString();
	}

	/**
	 * @return get || as a byte[]
	 */
	public static byte[] getDelimeter() {
		try {
			return "||".getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Written through DataOutputStream, so the result is 8 big-endian bytes: 1 becomes 00 00 00 00
	 * 00 00 00 01. A failure returns null.
	 */
	public static byte[] writeLongToByte(long input) {
		byte[] buffer = null;
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			dataOut.writeLong(input);
			dataOut.flush();
			buffer = byteOut.toByteArray();
			dataOut.close();
			byteOut.close();
		} catch (Exception e) {
		}

		return buffer;
	}

	public static long readByteToLong(byte[] buffer) {
		// Stays -1 when reading fails, for example with fewer than 8 bytes; bytes past the first 8
		// are ignored.
		long input = -1;
		try {
			ByteArrayInputStream byteIn = new ByteArrayInputStream(buffer);
			DataInputStream dataIn = new DataInputStream(byteIn);
			input = dataIn.readLong();
			dataIn.close();
			byteIn.close();
		} catch (Exception e) {
		}

		return input;
	}

	public static byte[] writeIntegerToByte(int input) {
		byte[] buffer = null;
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			dataOut.writeInt(input);
			dataOut.flush();
			buffer = byteOut.toByteArray();
			dataOut.close();
			byteOut.close();
		} catch (Exception e) {
		}

		return buffer;
	}

	public static int readByteToInteger(byte[] buffer) {
		// Reads only the first 4 bytes; -1 if fewer are present.
		int out = -1;
		try {
			ByteArrayInputStream byteIn = new ByteArrayInputStream(buffer);
			DataInputStream dataIn = new DataInputStream(byteIn);
			out = dataIn.readInt();
			dataIn.close();
			byteIn.close();
		} catch (Exception e) {
		}

		return out;
	}

	public static byte[] writeShortToByte(short input) {
		byte[] buffer = null;
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			dataOut.writeShort(input);
			dataOut.flush();
			buffer = byteOut.toByteArray();
			dataOut.close();
			byteOut.close();
		} catch (Exception e) {
		}

		return buffer;
	}

	public static short readByteToShort(byte[] buffer) {
		// Reads only the first 2 bytes; -1 if fewer are present.
		short output = -1;
		try {
			ByteArrayInputStream byteIn = new ByteArrayInputStream(buffer);
			DataInputStream dataIn = new DataInputStream(byteIn);
			output = dataIn.readShort();
			dataIn.close();
			byteIn.close();
		} catch (Exception e) {
		}

		return output;
	}

	public static byte[] writeBooleanToByte(boolean input) {
		byte[] buffer = null;
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			dataOut.writeBoolean(input);
			dataOut.flush();
			buffer = byteOut.toByteArray();
			dataOut.close();
			byteOut.close();
		} catch (Exception e) {
		}

		return buffer;
	}

	public static boolean readByteToBoolean(byte[] buffer) {
		// An empty or null buffer gives false; any nonzero first byte reads as true.
		boolean input = false;
		try {
			ByteArrayInputStream byteIn = new ByteArrayInputStream(buffer);
			DataInputStream dataIn = new DataInputStream(byteIn);
			input = dataIn.readBoolean();
			dataIn.close();
			byteIn.close();
		} catch (Exception e) {

		}

		return input;
	}

	/**
	 * Returns the first numberOfBytes bytes, or null when input is shorter; 0 gives an empty
	 * array.
	 */
	public static byte[] preByte(byte[] input, int numberOfBytes) {
		if (input.length < numberOfBytes)
			return null;

		byte[] output = new byte[numberOfBytes];
		System.arraycopy(input, 0, output, 0, numberOfBytes);
		return output;
	}

	/**
	 * Unlike subBytes, this checks the offset: an offset past the end returns null, and one equal
	 * to the length returns an empty array.
	 */
	public static byte[] subByte(byte[] input, int offset) {
		if (input.length < offset)
			return null;

		byte[] output = new byte[input.length - offset];
		System.arraycopy(input, offset, output, 0, input.length - offset);

		return output;
	}

	public static byte[] bi2bin(BigInteger key) {
		// toByteArray is two's complement and prepends a zero byte when the top bit is set, so 255
		// gives {0x00,0xFF}; dropping it leaves the unsigned magnitude {0xFF}. Zero ends up as an
		// empty array.
		byte[] bin = key.toByteArray();
		if (bin[0] == 0) {
			byte[] tmp = new byte[bin.length - 1];
			System.arraycopy(bin, 1, tmp, 0, tmp.length);
			bin = tmp;
		}
		return bin;
	}

	public static BigInteger bin2bi(byte[] bin) {
		Log.d("Util", (bin == null) + " bin was null");
		if (bin != null)
			return new BigInteger(1, bin);
		else
			return null;
	}

	public static byte[] subByte(byte[] input, int offsetBegin, int offsetEnd) {
		// offsetBegin is inclusive and offsetEnd exclusive; any out-of-range or empty span returns
		// null instead of throwing. For a 5-byte input, (1, 3) returns the bytes at 1 and 2.
		if (offsetBegin < 0)
			return null;

		if (offsetEnd < 1)
			return null;

		if (offsetBegin >= offsetEnd)
			return null;

		if (input.length < offsetEnd)
			return null;

		byte[] output = new byte[offsetEnd - offsetBegin];
		System.arraycopy(input, offsetBegin, output, 0, offsetEnd - offsetBegin);
		return output;
	}

	public static Boolean isBitSet(byte b, int bit) {
		// Bit 0 is the least significant: for b = 0x05, bit 2 gives true and bit 1 false.
		return (b & (1 << bit)) != 0;
	}

	public static String byteToStringUTF8(byte[] input) {
		String s = "";
		try {
			s = new String(input, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		return s;
	}

	public static byte[] string2ByteUTF8(String input) {
		byte[] b = null;
		try {
			b = input.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		return b;
	}

	public static byte[] blobTobytes(Blob blob) {

		byte[] blobAsBytes = null;
		// Reads the blob's stream in 1 KB chunks; a null blob or any read error returns null.
		if (blob != null) {
			ByteArrayOutputStream bais = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			try {
				InputStream in = blob.getBinaryStream();

				int n = -1;

				while ((n = in.read(buf)) >= 0) {
					bais.write(buf, 0, n);
				}
				in.close();
				blobAsBytes = bais.toByteArray();
			} catch (Exception e) {

			}

		}
		return blobAsBytes;

	}

	public static String printByteArray(byte[] b) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		// Bytes are printed as unsigned decimals, so {-1, 16} prints as "[255,16]".
		int[] ints = new int[b.length];
		for (int i = 0; i < b.length; i++) {
			ints[i] = 0xFF & b[i];
		}
		for (int i = 0; i < ints.length; i++) {
			if (i != 0) {
				sb.append(",");
			}
			sb.append(ints[i]);
		}
		sb.append("]");
		return sb.toString();
	}

	public static byte[] convertFileToByteArray(File f) {
		byte[] byteArray = null;
		// try-with-resources closes the file; an IOException is printed and null returned.
		try (InputStream inputStream = new FileInputStream(f)) {
			byteArray = convertStreamToByteArray(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return byteArray;
	}

	/**
	 * Reads to the end in 8 KB chunks and leaves closing the stream to the caller.
	 */
	public static byte[] convertStreamToByteArray(InputStream inputStream) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[1024 * 8];
		int bytesRead = 0;

		while ((bytesRead = inputStream.read(b)) != -1) {
			bos.write(b, 0, bytesRead);
		}

		return bos.toByteArray();
	}

	public static byte[] getBytesFromFile(String fileName, Context context) {

		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		FileInputStream istream = null;
		try {
			// Opens a file in the app's private files directory; after an IOException the bytes
			// read so far are still returned, possibly none.
			istream = context.openFileInput(fileName);
			int ch;
			while ((ch = istream.read()) != -1) {
				ostream.write(ch);
			}
			istream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] bytes = ostream.toByteArray();
		return bytes;
	}

	public static String extractExtension(String msg, Context context) {
		String ext = "";

		try {
			String findingText = "";
			// The callback marker is tried before the conference invite marker. The extension runs
			// from one character after the marker up to the first "." or, if there is none, the
			// first space. With no terminator at all, the substring below throws and the text
			// after the marker is returned uncut. With neither marker, findingText stays empty and
			// the search starts at the message's second character.
			if (msg.contains(context.getString(R.string.request_call_back_msg)))
				findingText = context.getString(R.string.request_call_back_msg);
			else if (msg.contains(context.getString(R.string.confrence_invite)))
				findingText = context.getString(R.string.confrence_invite);
			int callbackindex = msg.indexOf(findingText);
			ext = msg.substring(callbackindex + findingText.length() + 1);
			int e = ext.indexOf(".");
			if (e == -1)
				e = ext.indexOf(" ");
			ext = ext.substring(0, e);
		} catch (Exception e) {
			Log.e("Util", "exception while getting ext");
			e.printStackTrace();
		}
		return ext;
	}

	public static String getExtFomSipURI(String uri) {
		String sipExt = uri;
		try {
			// Takes the text between the first ":" and the first "@", so "sip:9100@host" gives
			// "9100" before prefix removal; if either is missing, the whole uri is returned.
			sipExt = uri.substring(uri.indexOf(":") + 1, uri.indexOf("@"));
			sipExt = removePrefix(sipExt);
		} catch (Exception e) {
			Log.e("Util", e.getMessage());
			e.printStackTrace();
		}
		return sipExt;
	}

	public static String removePrefix(String ext) {
		String prefix = DbUtil.getDbUtil().getStringConfig("sipPrefix");
		// Strips the configured sipPrefix only when ext begins with it: prefix "9" turns "9100"
		// into "100", while an empty or missing prefix leaves ext as is.
		if (prefix != null && !prefix.isEmpty() && ext != null && ext.startsWith(prefix)) {
			Log.d("Util", "we have prefix.  Need to remove");
			ext = ext.substring(prefix.length());
		}
		return ext;
	}

	public static boolean isMessageAnInviteToSip(String message, Context context) {
		return message.contains(context.getString(R.string.request_call_back_msg))
				|| message.contains(context.getString(R.string.confrence_invite));
	}

	public static int getColor(Context context, int id) {
		final int version = Build.VERSION.SDK_INT;
		// API 23 and later go through ContextCompat; older releases use Resources.getColor without
		// a theme.
		if (version >= 23) {
			return ContextCompat.getColor(context, id);
		} else {
			return context.getResources().getColor(id);
		}
	}

	public static boolean isConferenceExtension(String ext) {
		String meetme = DbUtil.getDbUtil().getMeetMeNumber();
		// Matches when the configured meet-me number appears anywhere in ext, not only at its
		// start.
		if (!meetme.isEmpty() && ext.contains(meetme))
			return true;
		return false;
	}

	/**
	 * Reads the version list the server offers at its address (theGuiIP) in the background; its result goes to
	 * the config UPDATE_AVAILABLE and SettingsFragment.updateFileName, so the return value is still false.
	 */
	public static boolean checkForUpdate(Context context, boolean showToast ) {
		boolean[] retVal = {false};
		String versionList = "http://" + DbUtil.getDbUtil().getStringConfig("theGuiIP") + "/" + BuildConfig.SMAP_name + ".txt";
		new UpdateCheckTask(versionList, retVal, showToast, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return retVal[0];
	}

	public static boolean isRooted() {
		return findBinary("su");
	}

	public static boolean findBinary(String binaryName) {
		boolean found = false;
		// Fixed set of directories; the result is true as soon as the named file exists in one of
		// them.
		String[] places = { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/",
				"/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };
		for (String where : places) {
			if (new File(where + binaryName).exists()) {
				found = true;
				break;
			}
		}
		return found;
	}

	public static boolean isUrlReachable(String urlS) {
		boolean retVal = false;
		int checkCode = 0;
		// The permit-all policy stays in force for the calling thread after this returns, which
		// lets the blocking request run even on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		HttpURLConnection urlc = null;
		try {
			URL url = new URL(urlS);
			urlc = (HttpURLConnection) url.openConnection();
			// Only the connect wait is capped, at 3000 ms; no read timeout is set.
			urlc.setConnectTimeout(3000);
			checkCode = urlc.getResponseCode();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (urlc != null)
				urlc.disconnect();
		}

		// Only HTTP 200 counts; redirects, other codes and connection failures give false.
		if (checkCode == 200)
			retVal = true;
		return retVal;
	}

	public static String getConferenceRoomFromExt(String ext) {
		String meetMeNumber = DbUtil.getDbUtil().getMeetMeNumber();
		// cut off the first part of the extension leaving the
		// room number
		ext = ext.substring(ext.indexOf(meetMeNumber) + meetMeNumber.length() + 1);
		return ext;
	}

	public static String getMimeType(Uri uri, Context context) {
		String mimeType;
		// content: URIs ask the ContentResolver; any other scheme is resolved from the lowercased
		// file extension in the URI text, which may give null.
		if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
			ContentResolver cr = context.getContentResolver();
			mimeType = cr.getType(uri);
		} else {
			String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
		}
		return mimeType;
	}

	public static boolean isUrlReachable(final String addr, final int timeout) {
		if (timeout < 0 || addr == null || addr.isEmpty()) {
			return false;
		}

		// The second argument is used as the socket port, and the connect waits up to 10000 ms; a
		// negative value or a null or empty address returns false before any socket work.
		final InetSocketAddress socketAddress = new InetSocketAddress(addr, timeout);
		final Socket sock = new Socket();
		boolean retVal = false;
		try {
			sock.connect(socketAddress, 10000);
			retVal = true;
		} catch (IOException e) {
			retVal = false;
		} finally {
			try {
				sock.close();
			} catch (IOException e) {
				/* Ignore */ }
		}

		Log.d("Util", "Checking if " + addr + ":" + timeout + " reachable " + retVal);
		return retVal;
	}

	public static String getDate(long milliSeconds) {
		String retVal = "";
		try {
			// Create a DateFormatter object for displaying date in specified format.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");

			// Uses the default locale and time zone; any failure returns "xx".
			retVal = formatter.format(new java.util.Date(milliSeconds));
		} catch (Exception e) {
			retVal = "xx";
		}
		return retVal;
	}

	public static String getDate2(long milliSeconds) {
		String retVal = "";
		try {
			// Create a DateFormatter object for displaying date in specified format.
			SimpleDateFormat formatter = new SimpleDateFormat("E dd MMM HH:mm:ss");

			// Day name, day, month name and time with no year, in the default locale; a failure
			// returns "xx".
			retVal = formatter.format(new java.util.Date(milliSeconds));
		} catch (Exception e) {
			retVal = "xx";
		}
		return retVal;
	}

	public static String getLongDate(long milliSeconds) {
		// Locale-dependent long date with short time, in the default time zone.
		String retVal = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT)
				.format(new Date(milliSeconds));
		return retVal;
	}

	public static String getShortDate(long ts, boolean removeDateIfToday) {
		// The flag is passed to DateUtils as its withPreposition argument, and the text is
		// relative to the current time.
		return String.valueOf(DateUtils.getRelativeTimeSpanString(AppContext.getAppContext(), ts, removeDateIfToday));
	}

	public static Drawable getDrawableByName(Context ownerContext, String drawableName) {

		// A packaged drawable is looked up by name first; identifier 0 means none exists, so the
		// image path stored in DbUtil under that name is tried inside the app's files directory.
		// Null if neither is found.
		int resourceId = ownerContext.getResources().getIdentifier(drawableName, "drawable",
				ownerContext.getPackageName());

		Drawable myDrawable = null;

		if (resourceId != 0) {
			if (Build.VERSION.SDK_INT >= 21)
				myDrawable = ownerContext.getDrawable(resourceId);
			else
				myDrawable = ContextCompat.getDrawable(ownerContext, resourceId);
		} else {
			String fileName = DbUtil.getDbUtil().getImagePath(drawableName);
			String pathName = ownerContext.getFilesDir().getPath() + "/" + fileName;
			File imgFile = new File(pathName);
			if (imgFile.exists() && imgFile.isFile()) {
				myDrawable = Drawable.createFromPath(pathName);
			}
		}
		return myDrawable;
	}

	/**
	 * Instance method, so it needs a Util object. The toast is measured without bounds against the
	 * screen size to learn its width, then pinned with LEFT|TOP gravity just below the view, plus
	 * offset.
	 */
	public void positionAndShowToastRelativeToView(Toast toast, View view, Window window, int desiredGravity, int offset) {
		Rect visibleRect = new Rect();
		window.getDecorView().getWindowVisibleDisplayFrame(visibleRect);

		int[] viewCoords = new int[2];
		view.getLocationInWindow(viewCoords);
		int viewX0 = viewCoords[0]; // Left side
		int toastX0 = viewX0 + visibleRect.left; // Left side

		// Window y minus the visible frame's top, so y is measured from the top of the visible
		// area.
		int viewY0 = viewCoords[1] - visibleRect.top; // Top side

		DisplayMetrics displayMetrics = new DisplayMetrics();
		window.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int deviceWidth = displayMetrics.widthPixels;
		int deviceHeight = displayMetrics.heightPixels;

		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(deviceHeight, View.MeasureSpec.UNSPECIFIED);
		toast.getView().measure(widthMeasureSpec, heightMeasureSpec);
		int toastWidth = toast.getView().getMeasuredWidth();

		int toastX;
		// Only the horizontal bits of desiredGravity are used. RIGHT aligns the right edges and
		// CENTER_HORIZONTAL centres the toast on the view: a view at x 100 with width 200 and a
		// toast of width 80 give 100 + 60 = 160 plus the frame's left. Anything else aligns the
		// left edges.
		int horizontalGravity = desiredGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		if (horizontalGravity == Gravity.RIGHT) {
			toastX = toastX0 + view.getWidth() - toastWidth;
		} else if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
			toastX = toastX0 + (view.getWidth() - toastWidth) / 2;
		} else {
			toastX = toastX0;
		}

		toast.setGravity(Gravity.LEFT | Gravity.TOP, toastX, viewY0 + view.getHeight() + offset);
		toast.show();

	}

	/**
	 * Determine the screen size category of the device and log it.
	 * 
	 * @return the screen layout size bits of the configuration
	 */

	public static int screenSize() {
		Log.d("Util", "checking screen size");
		Context context = AppContext.getAppContext();

		// Get screen size (phone, 7inch tablet, 10inch tablet)
		int screenSize = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;

		// Only logs the category; the masked value is returned as is, and values such as
		// SCREENLAYOUT_SIZE_UNDEFINED take the default branch.
		switch (screenSize) {
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			Log.d("Util", "Normal screen");
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			Log.d("Util", "Large screen");
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			Log.d("Util", "Small screen");
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			Log.d("Util", "XLarge screen");
			break;
		default:
			Log.d("Util", "Screen size is neither large, normal or small");
		}

		return screenSize;

	}

	public static void reboot() {
		Log.d("Util", "in reboot");
		try {
			Log.d("Util", "Running reboot");
			// Counts reboot attempts in the numOfReboot config before any command runs, treating
			// missing or negative values as zero.
			int numReboot = DbUtil.getDbUtil().getIntConfig("numOfReboot");
			if (numReboot < 1) {
				numReboot = 0;
			}
			DbUtil.getDbUtil().setConfig("numOfReboot", numReboot + 1);
			// Needs a su binary; starts the REBOOT intent action through the activity manager as
			// root.
			Process process = Runtime.getRuntime()
					.exec(new String[] { "su", "-c", "am start -a android.intent.action.REBOOT" });
			// Blocks until the am command exits. The Handler created next binds to the calling
			// thread's Looper, so reboot must run on a looper thread; otherwise that constructor
			// throws and the outer catch only logs.
			process.waitFor();

			// try to make sure we reboot.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						Log.d("Util", "Failed reboot.  Forcing reboot");
						// Runs 30 seconds after scheduling, whether or not the first request
						// worked, if the process is still alive.
						Process proc = Runtime.getRuntime().exec(new String[] { "su", "-c", "reboot" });
						proc.waitFor();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}, TimeUnit.SECONDS.toMillis(30));
		} catch (Exception e) {
			Log.i("RebootCommand", "Could not reboot", e);
		}

	}

	public static void enableDisableView(View view, boolean enabled) {
		// Sets the state on the view itself and then, recursively, on every descendant.
		view.setEnabled(enabled);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;

			for (int idx = 0; idx < group.getChildCount(); idx++) {
				enableDisableView(group.getChildAt(idx), enabled);
			}
		}
	}

	public static void downlandUserGuide() {
		// execute() uses the serial executor, so this download waits behind other tasks started
		// the same way.
		new AsyncTask<Void, Void, Boolean>() {

			protected void onPreExecute() {

			};

			@Override
			protected Boolean doInBackground(Void... voids) {

				try {
					String downloadCmd = "http://" + DbUtil.getDbUtil().getStringConfig("theGuiIP")
							+ "/Userguide.pdf";
					URL url = new URL(downloadCmd);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setDoOutput(false);
					connection.connect();

					long total = 0;
					try (FileOutputStream output = ServiceSMAP.getService().openFileOutput("Userguide.pdf", Context.MODE_PRIVATE);
						 InputStream input = connection.getInputStream()) {
						byte data[] = new byte[1024];
						int count;
						while ((count = input.read(data)) != -1) {

							output.write(data, 0, count);
							total += count;
						}
					}
					Log.d("Util", "Download userguide complete " + total);
					// The config records the file name only after the whole body is written; an
					// IOException skips this and leaves the value cleared by isUserGuideOnServer.
					DbUtil.getDbUtil().setConfig("Userguide.pdf", "Userguide.pdf");
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void onPostExecute(Boolean result) {
				Log.d("Util", " finished downloading userguide in background");
			}
		}.execute();
	}

	public static boolean isUserGuideOnServer() {
		boolean retVal = false;
		String downloadCmd = "http://" + DbUtil.getDbUtil().getStringConfig("theGuiIP") + "/Userguide.pdf";

		// Cleared before the check so the name reappears only after a completed download.
		DbUtil.getDbUtil().setConfig("Userguide.pdf", "");
		
		// Blocks the calling thread for the HTTP check; the download itself runs in the background
		// and may still be running when this returns.
		retVal = isUrlReachable(downloadCmd);

		if (retVal) {
			Log.d("Util", "userguide on server so going to download");
			downlandUserGuide();
		}

		Log.d("Util", "Userguide found on server : " + retVal);

		return retVal;
	}

	public static int getScreenWidth() {
		int width = 0;
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			// Depends on MainActivity.getInstance(); on any exception, width stays 0 and the error
			// is logged.
			MainActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(metrics);

			width = metrics.widthPixels;

			WindowManager manager = (WindowManager) MainActivity.getInstance().getSystemService(Context.WINDOW_SERVICE);

			int rotation = manager.getDefaultDisplay().getRotation();
			// in landscape the width is the display height
			if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) {
				width = metrics.heightPixels;
			}

			Log.d("Util", "The width of the screen is " + width);
		} catch (Exception e) {
			Log.e("Util", e.getMessage());
			e.printStackTrace();
		}
		return width;
	}

	public static long calculateMessageDeletionCutoffTimestamp() {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(System.currentTimeMillis());
		SharedPreferences prefs = AppContext.getInstance().getAppTypeSharedPreferences();
		// The setting is stored as a string; missing or unparsable values fall back to
		// DEFAULT_KEEP_MESSAGES_IN_DATABASE.
		String daysToKeepString = prefs.getString("daysToKeepMessages", Integer.toString(SettingsFragment.DEFAULT_KEEP_MESSAGES_IN_DATABASE));
		int daysToKeepMessage = toInt(daysToKeepString, SettingsFragment.DEFAULT_KEEP_MESSAGES_IN_DATABASE);
		Log.d("ZZZZZZZZZZZZZZZZZZZZZZZ", "daysToKeepMessage ---- " + daysToKeepMessage);
		// Steps back whole days as hours: 30 days moves the cutoff 720 hours before now.
		cal.add(Calendar.HOUR, -1 * (daysToKeepMessage * 24));
		return cal.getTimeInMillis();
	}

	public static int toInt(String value, int defaultValue) {
		int retVal = defaultValue;
		try {
			// null, empty and non-numeric input return defaultValue: toInt("12", 5) is 12 and
			// toInt("x", 5) is 5.
			if (value != null && !value.isEmpty()) {
				retVal = Integer.parseInt(value);
			}
		} catch (java.lang.NumberFormatException e) {

		}
		return retVal;
	}

	public static String getAndroidID() {
		// Reads Settings.Secure.ANDROID_ID through the application context's ContentResolver.
		return Settings.Secure.getString(AppContext.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static void main(String[] args) {
	}

}
