package com.lanleria.party.drawables;

/**
 * All drawables available to be used to display to user by the Android app.
 */
public final class R {

    private R() {
    }


    /*************************************************************************
     *
     *    d r a w a b l e
     *
     *************************************************************************/
    public static final class drawable {

        private drawable() {
        }

        public static final int ic_large = 0x7f06008a;
        public static final int ic_small = 0x7f06008b;

    }
}
