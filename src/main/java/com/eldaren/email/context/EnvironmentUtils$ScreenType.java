package com.eldaren.email.context;

public enum EnvironmentUtils$ScreenType {
        /**
         * 手机
         */
        TYPE_PHONE(0),

        /**
         * 7寸平板
         */
        TYPE_TABLET_7_INCH(1),

        /**
         * 10寸平板
         */
        TYPE_TABLET_10_INCH(2);

        private final int value;

        /**
         * Each value from 0 to 2 maps to its own constant's name, so the result matches name().
         */
        @Override
        public String toString() {
            String result = "";

            switch (value) {
                case 0:
                    result = "TYPE_PHONE";
                    break;
                case 1:
                    result = "TYPE_TABLET_7_INCH";
                    break;
                case 2:
                    result = "TYPE_TABLET_10_INCH";
                    break;
            }

            return result;
        }

        EnvironmentUtils$ScreenType(int value) {
            this.value = value;
        }

    }
