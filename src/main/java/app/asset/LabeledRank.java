/*
 * Holds a label and a note plus an integer rank that orders instances in ascending rank when
 * sorted; the constructor leaves rank at 0 until setRank is called.
 */
package app.asset;

import androidx.annotation.NonNull;

public class LabeledRank implements Comparable<LabeledRank>
{
    private int rank;
    private String label;
    private String note;

    public LabeledRank(String label, String note)
    {
        this.label = label;
        this.note = note;
    }

    @Override
    public int compareTo(@NonNull LabeledRank compare)
    {
        // Subtracting ranks gives the sign of the order, e.g. rank 2 against 5 gives -3, so the
        // lower rank sorts first.
        return this.rank - compare.getRank();
    }

    public String getNote()
    { return this.note; }

    public int getRank()
    { return rank; }

    public String getLabel()
    { return label; }

    public void setNote(String note)
    { this.note = note; }

    public void setRank(int rank)
    { this.rank = rank; }

    public void setLabel(String label)
    { this.label = label; }
}
