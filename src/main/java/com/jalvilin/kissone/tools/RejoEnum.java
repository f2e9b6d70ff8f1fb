package com.jalvilin.kissone.tools;

public class RejoEnum {

    /**
     * Music play order; the code is "loop_mode" in the "setting" preferences (0 when unset).
     */
    public enum MusicLoop {
        MusicLoopDan(0),
        MusicLoopShun(1),
        MusicLoopRandom(2);

        private final int code;

        MusicLoop(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * null for an unknown code.
         */
        public static MusicLoop getMusicLoopByCode(int code) {
            for (MusicLoop loop : values()) {
                if (loop.code == code) {
                    return loop;
                }
            }
            return null;
        }
    }
}
