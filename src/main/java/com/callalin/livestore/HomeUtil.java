/*
 * Returns a new list holding the first max elements; null input or a max of zero or below gives an
 * empty list.
 */
package com.callalin.livestore;

import java.util.ArrayList;
import java.util.List;

public class HomeUtil {
    public static List first(List in, int max) {
        ArrayList out = new ArrayList();
        if (in != null) {
            int s = in.size();
            int i = 0;
            while (i < s && i < max) {
                out.add(in.get(i));
                i++;
            }
        }
        return out;
    }
}
