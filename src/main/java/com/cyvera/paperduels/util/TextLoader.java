/*
 * Static helpers: one builds and shows a two-button confirm dialog, the other reads a raw resource
 * into a String.
 */
package com.cyvera.paperduels.util;

import android.content.Context;
import android.content.DialogInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TextLoader {

    public static android.support.v7.app.AlertDialog createConfirmDialog(Context context, int titleRes, int posPromptRes, DialogInterface.OnClickListener onPosClicked, int negPromptRes, DialogInterface.OnClickListener onNegClicked) {
        // show() both displays the dialog and returns it, so callers receive one that is already
        // on screen.
        return new android.support.v7.app.AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setPositiveButton(posPromptRes, onPosClicked)
                .setNegativeButton(negPromptRes, onNegClicked)
                .show();
    }

    /**
     * Copies the resource one byte at a time; on an IOException the stack trace is printed and the
     * bytes read so far are returned. The bytes are decoded with the platform default charset.
     */
    public static String readRawText(Context context, int rawId) {
        InputStream inputStream = context.getResources().openRawResource(rawId);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i;
        try {
            i = inputStream.read();
            while (i != -1)
            {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArrayOutputStream.toString();
    }

}
