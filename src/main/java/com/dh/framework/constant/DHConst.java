package com.dh.framework.constant;

/**
 * Constants shared by the SDK (DALVADEXConst extends this).
 */
public class DHConst {

    /** The SDK languages; getName() is the stored text. */
    public enum Language {
        DEFAULT("default"),
        ZH_CH("zh-cn");

        private final String name;

        Language(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
