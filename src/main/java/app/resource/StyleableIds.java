/*
 * Groups fixed integer constants: small indexes named as style and layout positions, and seven
 * integer arrays named as attribute sets. The arrays hold raw identifiers only and have no
 * behaviour. Some values repeat across arrays: the fourth and fifth begin with the same element,
 * and the seventh begins with the first element of the first array.
 */
package app.resource;

public abstract class StyleableIds {
    /**
     * The index constants start at zero and overlap: styleZero and layoutZero both hold 0, and
     * styleOne and layoutOne both hold 1.
     */
    public static final int styleZero = 0;
    public static final int styleOne = 1;
    public static final int styleTwo = 2;
    public static final int layoutZero = 0;
    public static final int layoutOne = 1;
    public static final int[] attrsFirst = {16843173, 16843551, 16844359, 2130903083, 2130903613};
    public static final int[] attrsSecond = {2130903517, 2130903518, 2130903519, 2130903520, 2130903521, 2130903522, 2130903523};
    public static final int[] attrsThird = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903515, 2130903524, 2130903525, 2130903526, 2130904155};
    public static final int[] attrsFourth = {16842755, 16842960, 16842961};
    public static final int[] attrsFifth = {16842755, 16842961};
    public static final int[] attrsSixth = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] attrsSeventh = {16843173, 16844052};
}
