package app.base.core.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The app's text, log and dialog helper. Placeholders are %0..%9, each replaced by the text of
 * that argument; %% gives a single %. Numbers are written without locale, so files that hold them
 * parse them back.
 */
public class Util {
    /** Fills %0..%9 with the arguments; a placeholder without an argument stays as it is. */
    public static String format(String fmt, Object... args) {
        return fill(fmt, -1, args);
    }

    /** As format, with each float or double argument written with exactly that many decimals. */
    public static String formatDecimals(String fmt, int decimals, Object... args) {
        return fill(fmt, decimals, args);
    }

    private static String fill(String fmt, int decimals, Object[] args) {
        if (fmt == null) return "null";
        StringBuilder out = new StringBuilder();
        for (int pos = 0; pos < fmt.length(); pos++) {
            char c = fmt.charAt(pos);
            char next = pos + 1 < fmt.length() ? fmt.charAt(pos + 1) : ' ';
            if (c == '%' && next == '%') {
                out.append('%');
                pos++;
            } else if (c == '%' && Character.isDigit(next) && args != null && next - '0' < args.length) {
                Object arg = args[next - '0'];
                if (decimals >= 0 && (arg instanceof Float || arg instanceof Double))
                    out.append(new BigDecimal(((Number) arg).doubleValue()).setScale(decimals, RoundingMode.HALF_UP).toPlainString());
                else
                    out.append(String.valueOf(arg));
                pos++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Writes the formatted text to the debug log; safe from any thread. */
    public static void log(String fmt, Object... args) {
        Log.d("BikeTracker", format(fmt, args));
    }

    /** Shows a message with one button that closes it. */
    public static void showMessage(String message, String title, Context ctx) {
        new AlertDialog.Builder(ctx).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    /**
     * Shows a dialog with up to three buttons (positive, negative, neutral) and returns it. An
     * empty text leaves that button out; a null listener makes a button that only closes it.
     */
    public static AlertDialog showMessageBox(String message, String title, Context ctx, boolean cancelable,
                                             String posText, DialogInterface.OnClickListener pos,
                                             String negText, DialogInterface.OnClickListener neg,
                                             String neuText, DialogInterface.OnClickListener neu) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setTitle(title).setMessage(message).setCancelable(cancelable);
        if (posText != null && posText.length() > 0) builder.setPositiveButton(posText, pos);
        if (negText != null && negText.length() > 0) builder.setNegativeButton(negText, neg);
        if (neuText != null && neuText.length() > 0) builder.setNeutralButton(neuText, neu);
        return builder.show();
    }
}
