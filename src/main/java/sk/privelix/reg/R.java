package sk.privelix.reg;

/**
 * Static resource-ID holder.
 */
public final class R {
    private R() {
    }

    public static final class raw {
        private raw() {
        }

        public static int isrg_root_x1 = 0x7F080000;
    }

    public static final class color {
        private color() {
        }

        public static int ember = 0x7F020004;
        public static int splash = 0x7F020007;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_HEAT = 0x7F0A0011;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 0x7F0C0000;
        public static int network_security_config = 0x7F0C0001;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 0x7F040008;
        public static int ic_stat_heat = 0x7F040009;
    }
}
