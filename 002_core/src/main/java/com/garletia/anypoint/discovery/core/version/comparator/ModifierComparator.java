package com.garletia.anypoint.discovery.core.version.comparator;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <b>Comparison of version's modifiers</b>
 * <ul>
 * <li>Modifiers are compared in this order: -| -ea | -rc | {@link ModifierComparator#RELEASE}
 * | -hfX| -20201231 | -hf</li>
 * <li>If both modifiers have same position in the order, they are compared by their value.</li>
 * <li>Date and hotfix are special cases as they don't follow precisely a convention, they are compared as
 * they are treated respectively like {@link ModifierComparator#DATE} and {@link ModifierComparator#HF} or
 * {@link ModifierComparator#HFx}</li>
 * </ul>
 * As an example, the modifiers are compared as follows:
 * <ul>
 * <li>{@link ModifierComparator#SNAPSHOT} == {@link ModifierComparator#SNAPSHOT}</li>
 * <li>{@link ModifierComparator#SNAPSHOT} < "-ea"</li>
 * <li>-hf1 < -hf</li>
 * <li>-hf1 > -hfX</li>
 * <li>{@link ModifierComparator#RELEASE} > "-rc2"</li>
 * <li>-20201231 > {@link ModifierComparator#RELEASE}</li>
 * <li>-hf36 < -20201231</li>
 * </ul>
 * 
 */
public class ModifierComparator implements Comparator<String>
{

    public static final String SNAPSHOT = "-";
    public static final String RELEASE = "";
    public static final String DATE = SNAPSHOT + "DATE";
    public static final String HF = SNAPSHOT + "hf";
    public static final String HFx = HF + "X";

    private final Pattern numberPattern = Pattern.compile("\\d+");
    private final Pattern chPattern = Pattern.compile("-[0-9]{8}");
    private final Map<String, Integer> indexes = new HashMap<>();

    public ModifierComparator()
    {
        // SNAPSHOT and "-ea" must be the first cases, following the actual order.
        indexes.put(SNAPSHOT, 0);
        indexes.put("-ea", 1);
        indexes.put("-rc", 2);
        indexes.put(RELEASE, 3);
        /*
         * HF. Not following a strict convention, so they're treated as a special case.
         * HFx means a hotfix modifier followed by a number. Considered lesser than a date and a hotfix
         * without number
         */
        indexes.put(HFx, 4);
        // Date is a special case
        indexes.put(DATE, 5);
        // Hotfix without number. Not following strictly a type convention
        indexes.put(HF, 6);
    }

    @Override
    public int compare(final String aModifier, final String anotherModifier)
    {
        String aCleanModifier = cleanUp(aModifier);
        String anotherCleanModifier = cleanUp(anotherModifier);
        // Keys missing from indexes are settled here, so the get calls below never unbox null. An
        // unknown key on the left always yields 1.
        int keyAvailables = keyAvailables(aCleanModifier, anotherCleanModifier);
        if (keyAvailables != 0)
        {
            return keyAvailables;
        }
        int modifierComparison = indexes.get(aCleanModifier) - indexes.get(anotherCleanModifier);
        if (modifierComparison == 0)
        {
            // Equal keys fall back to the numbers in the raw modifiers, e.g. "-rc2" against
            // "-rc10" gives 2 - 10 = -8; a modifier without digits counts as 0.
            modifierComparison = number(aModifier) - number(anotherModifier);
        }
        return modifierComparison;
    }

    /**
     * Each modifier is reduced to a key, depending on its type (e.g. "-a1" => "-a"). The modifiers that are asked
     * for as default values are not changed ("-ea", "-rc", {@link ModifierComparator#SNAPSHOT}).
     *
     * @param aModifier
     */
    private String cleanUp(final String aModifier)
    {
        // matches() needs the whole string, so only "-" plus exactly eight digits counts as a
        // date; "-2020123" falls through and keys as SNAPSHOT.
        boolean isDate = chPattern.matcher(aModifier).matches();
        if (isDate)
        {
            return DATE;
        }
        // Cuts off the digit run: "-rc2" gives "-rc", while "-ea" and "" have no digits and stay
        // whole.
        String modSubString = aModifier.substring(0, numberIndex(aModifier));
        if (modSubString.equals(HF))
        {
            // Only a bare "-hf" ranks highest; "-hf36" keys as HFx, below DATE.
            return modSubString.length() == aModifier.length() ? HF : HFx;
        }
        return modSubString;
    }

    /**
     * Get the number portion of the modifier, as a number
     *
     * @param aModifier
     * @return a number
     */
    private int number(final String aModifier)
    {
        String stringNumber = numberAsString(aModifier);
        // A digit run too long for int makes parseInt throw NumberFormatException.
        return stringNumber != null ? Integer.parseInt(stringNumber) : 0;
    }

    /**
     * Gets the index where the number starts.
     *
     * @param aModifier Modifier to be analyzed
     * @return An index
     */
    private int numberIndex(final String aModifier)
    {
        String num = numberAsString(aModifier);
        int numLength = num != null ? num.length() : 0;
        // Counted from the end, taking the digits to close the string: "-hf36" gives 5 - 2 = 3.
        return aModifier.length() - numLength;
    }

    private String numberAsString(final String modifier)
    {
        Matcher matcher = this.numberPattern.matcher(modifier);
        return matcher.find() ? matcher.group() : null;
    }

    /**
     * @param aCleanModifier
     * @param anotherCleanModifier
     * @return -1, 0, or 1, depending on the cases:
     *         <ul>
     *         <li>1 -> aCleanModifier available but anotherCleanModifier not available, or both not available</li>
     *         <li>-1 -> aCleanModifier not available but anotherCleanModifier available</li>
     *         <li>0 -> both available</li>
     *         </ul>
     */
    private int keyAvailables(String aCleanModifier, String anotherCleanModifier)
    {
        if (indexes.containsKey(aCleanModifier))
        {
            if (!indexes.containsKey(anotherCleanModifier))
            {
                return 1;
            }
            return 0;
        }
        if (indexes.containsKey(anotherCleanModifier))
        {
            return -1;
        }
        return 1;
    }

}
