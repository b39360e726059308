package unnamed;

/**
 * Text built from a skill table row.
 *
 * <p>The template in column 7 may contain an {@code "a"} and a {@code "b"}
 * placeholder. The first is replaced by the primary value (column 5 plus
 * column 4 per extra repeat), the second by {@link #computedValue}.</p>
 *
 * @see Skill
 */
public final class TextTemplate
{
    /** Skill table column 4: primary value increment. */
    public static final byte COL_VALUE_STEP    = 4;
    /** Skill table column 5: base primary value. */
    public static final byte COL_VALUE_BASE    = 5;
    /** Skill table column 6: base computed value (increments by 10 per repeat). */
    public static final byte COL_COMPUTED_BASE = 6;
    /** Skill table column 7: template text. */
    public static final byte COL_TEMPLATE      = 7;

    public byte rowIndex;
    public byte subIndex;
    /** Current repeat count, incremented on each advance. */
    public byte repeatCount;
    public String templateText;
    /** Resolved display text after substituting live values into placeholders. */
    public String resultText;
    public byte mode;
    public byte direction = 1;
    public byte count;
    public short offsetX;
    public short offsetY;
    /** Computed value: base + 10 * (repeatCount - 1), used as "b" replacement. */
    public short computedValue;
    public String[] lastTableRow;
    public byte type;
    public byte frameOffset;
    public TextTemplate[] children;
    TextTemplate[] prevLinks;
    TextTemplate[] nextLinks;

    /**
     * Advances the repeat count and recomputes the resolved text.
     *
     * <p>The computed value increases by 10 per repeat.</p>
     *
     * @param unused unused parameter
     */
    public final void advance(int unused)
    {
        // Incremented before the row is read, so the first advance yields repeat 1 and the
        // computed value equals the column 6 base.
        repeatCount++;
        String[] parts = Skill.loadSkillRecord(rowIndex);
        // Example: base 30 at repeat 3 gives 30 + 2 * 10 = 50. The result is cast to short, so
        // values past 32767 wrap.
        computedValue = (short)(Integer.parseInt(parts[COL_COMPUTED_BASE]) + (repeatCount - 1) * 10);
        buildText(parts);
    }

    /**
     * Rebuilds the resolved text by substituting live values into the
     * template's {@code "a"} and {@code "b"} placeholders.
     *
     * <p>The primary value {@code a} comes from column 5, with an
     * increment from column 4 applied when repeatCount &gt; 0. The
     * value {@code b} is {@link #computedValue}. If the template has no
     * placeholders, the raw text is used as-is.</p>
     *
     * @param columns the skill table row (column 7 = template, columns 4-6 = values)
     */
    public final void buildText(String[] columns)
    {
        String template = columns[COL_TEMPLATE];
        int a;

        if (repeatCount > 0)
        {
            // Repeat 1 uses the column 5 value alone. Example: base 5, step 2, repeat 4 gives 5 +
            // 2 * 3 = 11.
            a = Integer.parseInt(columns[COL_VALUE_BASE]) + Integer.parseInt(columns[COL_VALUE_STEP]) * (repeatCount - 1);
        }
        else
        {
            a = Integer.parseInt(columns[COL_VALUE_BASE]);
        }

        resultText = null;
        int firstIndex = template.indexOf("a");
        int secondIndex = template.indexOf("b");

        // The case with neither letter is passed through.
        if (firstIndex == -1 && secondIndex == -1)
        {
            resultText = template;
        }
        else
        {
            StringBuffer buf = new StringBuffer(template);
            // Only the first occurrence of each letter is replaced, the later one first so that
            // the earlier index still holds; a missing letter is skipped, and "b" may come first.
            if (secondIndex > firstIndex)
            {
                buf.deleteCharAt(secondIndex).insert(secondIndex, computedValue);
            }
            if (firstIndex != -1)
            {
                buf.deleteCharAt(firstIndex).insert(firstIndex, a);
            }
            if (secondIndex != -1 && secondIndex < firstIndex)
            {
                buf.deleteCharAt(secondIndex).insert(secondIndex, computedValue);
            }
            resultText = buf.toString();
        }
    }
}
