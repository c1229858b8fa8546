/*
 * Holds one fixed int constant, themeStyleId, read through static access.
 */
package app.res;

public abstract class StyleIds {
    public static final int themeStyleId = 2131820581;
}
