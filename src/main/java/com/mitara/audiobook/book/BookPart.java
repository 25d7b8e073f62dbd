package com.mitara.audiobook.book;

/**
 * One playable stretch of a book: a whole audio file, or one chapter of an m4b file, which then
 * runs from startTimeMillis to endTimeMillis within that file.
 */
public class BookPart
{
    public String name;
    public String path;
    public String sizeKb;
    public int startTimeMillis = 0;
    public int endTimeMillis = 0;
    public int durationMillis = 0;
    private boolean m4b = false;

    public static BookPart create()
    {
        return new BookPart();
    }

    private BookPart()
    {
    }

    public void flagAsM4b()
    {
        m4b = true;
    }

    /**
     * True for a chapter of an m4b file, whose position is an offset from startTimeMillis.
     */
    public boolean isM4b()
    {
        return m4b;
    }

    public int getStartTimeMillis()
    {
        return startTimeMillis;
    }

    public void setEndTimeMillis(int endTimeMillis)
    {
        this.endTimeMillis = endTimeMillis;
    }

    public void setDurationMillis(int durationMillis)
    {
        this.durationMillis = durationMillis;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
