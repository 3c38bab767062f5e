package unnamed;

public class StringBuilderUtils {
    public static StringBuilder newBuilder(String string) {
        return new StringBuilder(string);
    }
}
