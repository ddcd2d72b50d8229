/*
 * Describes one page of message buttons: its title, id, background colour, logo and whether its
 * buttons are placed by row and column. One constructor takes ready big and small button lists.
 * The other takes the page settings, and its buttons are then added one at a time through
 * addButtonToPage. The buttons list stays null until the first add. isWrongConfiguration and
 * getNumberOfButtonsInRow iterate it, so call them only after at least one button has been added.
 */
package com.solletia.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

//define the page title and configuration for the buttons in this page
public class ButtonsPage
{
    private final static String TAG = "ButtonsPage";
    private String title;
    private ArrayList<MessageButton> bigButtons;
    private ArrayList<MessageButton> smallButtons;
    private ArrayList<MessageButton> buttons;
    private int id;
    private int backgroundColor;
    private String logo;
    private boolean isUsingRowsAndColumns;

    public ButtonsPage(String titleForPage, ArrayList<MessageButton> buttonsForBigColumn, ArrayList<MessageButton> buttonsForSmallArea)
    {
        title = titleForPage;
        bigButtons = buttonsForBigColumn;
        smallButtons = buttonsForSmallArea;
    }

    public ButtonsPage(String titleForPage, int setID, int backgroundColor, String logo, boolean isUsingRowsAndColumns)
    {
        title = titleForPage;
        id = setID;
        this.backgroundColor = backgroundColor;
        this.logo = logo;
        this.isUsingRowsAndColumns = isUsingRowsAndColumns;
    }


    public String getTitle()
    {
        // Returns an empty string in place of a null title.
        return title == null ? "" : title;
    }

    public ArrayList<MessageButton> getBigButtons()
    {
        return bigButtons;
    }

    public ArrayList<MessageButton> getSmallButtons()
    {
        return smallButtons;
    }

    public void addButtonToPage(MessageButton toAdd)
    {
        // The list is created on the first add.
        if (buttons == null)
            buttons = new ArrayList<>();
        buttons.add(toAdd);
        Log.d(TAG, "Added button to set.  SetID " + id + " num of buttons " + buttons.size());
    }
    public int getBackgroundColor()
    {
        return backgroundColor;
    }
    public String getLogo()
    {
        Log.d(TAG, "getting logo : " + logo);
        return logo;
    }
    public ArrayList<MessageButton> getButtons()
    {
        // Sorts the stored list in place by MessageButton's natural order on every call and
        // returns it, not a copy. Returns null if no button was added.
        if (buttons != null)
            Collections.sort(buttons);
        return buttons;
    }
    public boolean isUsingRowsAndColumns()
    {
        return isUsingRowsAndColumns;
    }
    //need everything to be using rows and columns.  this helps us decide on certain
    //assumptions
    public boolean isWrongConfiguration()
    {
        // Only pages in row-and-column mode are checked. A single button without a row and column
        // makes the page wrong.
        if (isUsingRowsAndColumns())
        {
            for (MessageButton button : buttons)
            {
                if (!button.isUsingRowAndColumn())
                    return true;
            }
        }
        return false;
    }
    //parameter is row number; returns the column of the last button found in that row
    public int getNumberOfButtonsInRow(int rowNumber)
    {
        int maxColumns = 0;
        // List order decides the result. If row 2 holds buttons at column 3 and then column 1, the
        // result is 1. A row with no buttons gives 0.
        for (MessageButton button : buttons)
        {
            if (button.getRow() == rowNumber)
                maxColumns = button.getColumn();
        }
        Log.d(TAG, "num of buttons in row " + rowNumber + " is " + maxColumns);
        return maxColumns;
    }
}
