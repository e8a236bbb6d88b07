/*
 * Holds one string key constant whose value matches its name.
 */
package handwriting.to.text.convert.utils;

public class Constants {
    public static final String KEY_PREM_SHOWMAIN = "KEY_PREM_SHOWMAIN";
}
