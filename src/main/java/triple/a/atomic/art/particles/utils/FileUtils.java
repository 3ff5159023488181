/*
 * Reads a raw resource into one string; ShaderUtils uses it to load shader source text.
 */
package triple.a.atomic.art.particles.utils;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {

    /**
     * Each line is appended with a trailing \r\n, the last line included; if the resource is
     * missing or reading fails, the text read so far (empty when it never opened) is returned
     * instead of an exception.
     */
    public static String readTextFromRaw(Context context, int resId) {
        StringBuilder body = new StringBuilder();

        try {
            InputStream inputStream = context.getResources().openRawResource(resId);

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String nextLine;
            try {
                while ((nextLine = bufferedReader.readLine()) != null) {
                    body.append(nextLine);
                    body.append("\r\n");
                }
            } finally {
                bufferedReader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException nfe) {
            nfe.printStackTrace();
        }
        return body.toString();
    }
}
