// Stand-in for the listener types of an ICY (Shoutcast metadata) data-source library that is not
// served here; b.java holds its data source. Only the members that RadioPlayer uses.
package a.a.a.a;

public final class a_2 {

    /** Listener for the stream's response headers; RadioPlayer implements nothing of it. */
    public interface c {
    }

    /** Listener for the stream's metadata blocks. */
    public interface e {
        void a(d data);
    }

    /** One metadata block's data: a is the StreamTitle. */
    public static final class d {
        public final String a;

        d(String title) {
            this.a = title;
        }
    }
}
