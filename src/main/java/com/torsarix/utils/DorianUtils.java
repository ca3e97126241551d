/*
 * Maps a fixed set of drawable and color names to their Android resource ids so callers can look
 * them up by string. An unknown name returns 0, which is never a valid resource id, and a null
 * name throws a NullPointerException.
 */
package com.torsarix.utils;

import com.torsarix.playtogether.R;

public class DorianUtils {

    public static int getDrawable(String name) {
        if (name.equals("notif_icon"))
            return R.drawable.notif_icon;
        else if (name.equals("live_room_bg"))
            return R.drawable.live_room_bg;

        return 0;
    }

    public static int getColor(String name) {
        if (name.equals("blue"))
            return R.color.blue;
        else if (name.equals("white"))
            return R.color.white;
        else if (name.equals("gray_light"))
            return R.color.gray_light;
        else if (name.equals("primary"))
            return R.color.primary;
        else if (name.equals("primary_dark"))
            return R.color.primary_dark;
        else if (name.equals("green"))
            return R.color.green;

        return 0;
    }

}
