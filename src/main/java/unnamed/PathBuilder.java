package unnamed;

/** Builds paths from parts. */
public final class PathBuilder {

    private PathBuilder() {
    }

    /** Joins the parts in order, with nothing added between them. */
    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) sb.append(part);
        return sb.toString();
    }
}
