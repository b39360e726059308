/*
 * Keeps three static label tables that scripts read and write by action name through onAction,
 * which pops its arguments from the DataStream and stores any result back into it. For setters the
 * value is popped before the index, so a script pushes the index first and then the value. Indices
 * at or past a table's length are reported through MainCanvas.showMessage and change nothing. Box
 * values are held as bytes and the other two tables as shorts, so stored values are narrowed by a
 * cast. reset clears only the box and general tables.
 */
package unnamed;

/**
 * Label tables read and written by script actions. Every access is
 * bounds-checked; out-of-range indices are reported and ignored.
 */
public final class LabelStore implements ActionListener
{
    /** Per-box label table (200 entries). */
    public static byte[] boxLabels = new byte[200];
    /** General label table (200 entries). */
    public static short[] labels = new short[200];
    /** Save labels (50 entries); setting one also saves the game. */
    public static short[] saveLabels = new short[50];

    /** Resets the box and label tables; save labels are kept. */
    public static void reset()
    {
        // New arrays are allocated rather than zero-filled in place, so any reference taken to the
        // old arrays keeps the old values.
        boxLabels = new byte[200];
        labels = new short[200];
    }

    /** Returns a box label, bounds-checked; out-of-range logs an error and returns 0. */
    public static int getBoxLabel(int id)
    {
        if (id >= boxLabels.length)
        {
            MainCanvas.showMessage("getBoxLabel wrong:" + id + " >=" + boxLabels.length);
            return 0;
        }
        else
        {
            // Only ids at or past the length get the message and the 0 fallback.
            return boxLabels[id];
        }
    }

    /** Sets a box label, bounds-checked; out-of-range logs an error. */
    public static void setBoxLabel(int id, int val)
    {
        if (id >= boxLabels.length)
        {
            MainCanvas.showMessage("openBox wrong:" + id + " >=" + boxLabels.length);
            return;
        }
        // The byte cast narrows the value: 300 is stored as 44, and 200 comes back from
        // getBoxLabel as -56.
        boxLabels[id] = (byte)val;
    }

    /**
     * Action names are matched one after another; a name that matches none does nothing and sets
     * no result.
     */
    public final void onAction(DataStream ds, String action)
    {
        if (action.equals("getBoxLabel"))
        {
            int index = ds.popInt();
            ds.setResultInt(getBoxLabel(index));
        }
        else
        {
            if (action.equals("getLabel"))
            {
                int index = ds.popInt();
                short val;
                if (index >= labels.length)
                {
                    MainCanvas.showMessage("getLabel wrong:" + index + " >=" + labels.length);
                    // An out-of-range general label reads as -1, while an out-of-range box label
                    // reads as 0.
                    val = (short)-1;
                }
                else
                {
                    val = labels[index];
                }
                ds.setResultInt(val);
            }
            else
            {
                if (action.equals("setLabel"))
                {
                    int value = ds.popInt();
                    int index = ds.popInt();
                    if (index < labels.length)
                    {
                        // The short cast narrows large values, so 70000 is stored as 4464.
                        labels[index] = (short)value;
                    }
                    else
                    {
                        MainCanvas.showMessage("setLabel wrong:" + index + " >=" + labels.length);
                        return;
                    }
                }
                else if (action.equals("getSaveLabel"))
                {
                    int index = ds.popInt();
                    short val;
                    if (index >= saveLabels.length)
                    {
                        MainCanvas.showMessage("getSaveLabel wrong:" + index + " >=" + saveLabels.length);
                        val = (short)-1;
                    }
                    else
                    {
                        val = saveLabels[index];
                    }
                    ds.setResultInt(val);
                }
                else
                {
                    if (action.equals("setSaveLabel"))
                    {
                        int value = ds.popInt();
                        int index = ds.popInt();
                        if (index < saveLabels.length)
                        {
                            saveLabels[index] = (short)value;
                        }
                        else
                        {
                            MainCanvas.showMessage("setSaveLabel wrong:" + index + " >=" + saveLabels.length);
                        }

                        // The game is saved whether or not the index was in range, so a rejected
                        // write still triggers a save.
                        GameWorld.saveGame();
                    }
                    else
                    {
                        if (action.equals("setBoxLabel"))
                        {
                            int value = ds.popInt();
                            int index = ds.popInt();
                            // Routed through setBoxLabel, so it gets the same range message and
                            // byte narrowing as direct calls.
                            setBoxLabel(index, value);
                        }
                    }
                }
            }
        }
    }

}
