package app.demo;

import app.data.ArrayUtils;
import app.date.PrefsStore;

import java.util.ArrayList;

/**
 * 데이터 변환/파싱 유틸리티
 */
public final class ConvertUtils {

    /** int[] sequence의 앞 6개 반환 */
    public static int[] firstSixValues() {
        // Returns a new array each call holding the first six entries of ArrayUtils.sequence, i.e.
        // {1, 2, 3, 4, 5, 6}.
        return ArrayUtils.copyPrefix(6);
    }

    /** 1~12 입력을 코드 값으로 변환 (그 외 입력은 예외) */
    public static int toCodeA(int src) {
        // The mapping has gaps: 1 to 4 map to 0 to 3, 5 jumps to 6, 7 jumps to 10, and 12 maps to
        // 99. Any input outside 1 to 12 reaches `throw null`, which raises NullPointerException.
        switch (src) {
            case 1: return 0;
            case 2: return 1;
            case 3: return 2;
            case 4: return 3;
            case 5: return 6;
            case 6: return 7;
            case 7: return 10;
            case 8: return 11;
            case 9: return 12;
            case 10: return 13;
            case 11: return 14;
            case 12: return 99;
            default: throw null;
        }
    }

    /** 1~6 입력을 코드 값으로 변환 (그 외 입력은 예외) */
    public static int toCodeB(int src) {
        // 1 to 5 map to 0 to 4 and 6 maps to 122. Any other input raises NullPointerException via
        // `throw null`.
        switch (src) {
            case 1: return 0;
            case 2: return 1;
            case 3: return 2;
            case 4: return 3;
            case 5: return 4;
            case 6: return 122;
            default: throw null;
        }
    }

    /**
     * 토큰을 trim하여 정수로 변환 후,
     * 리스트에 추가하고 두 값의 합을 반환
     */
    public static int parseAndAdd(String token, ArrayList<Integer> list, int currentLength, int valueSize) {
        // Surrounding whitespace is allowed. A non-numeric token throws NumberFormatException
        // before anything is added, so the list is unchanged on failure.
        list.add(Integer.parseInt(token.trim()));
        // The returned sum does not depend on the parsed value.
        return currentLength + valueSize;
    }

    // Adds the trimmed token as a Double and returns the next index (comma lists of decimals)
    public static int addItem(String token, ArrayList<Double> list, int i, int step) {
        list.add(Double.valueOf(token.trim()));
        return i + step;
    }

    // Adds the token as it is and returns the next index (comma lists of texts)
    public static int addString(String token, ArrayList<String> list, int i, int step) {
        list.add(token);
        return i + step;
    }

    /**
     * 지정 용량의 StringBuilder에 문자열/정수 값을 차례로 연결
     */
    public static String concatFields(int capacity, String fieldA, int fieldB,
                                       String superField, int fieldC) {
        StringBuilder sb = new StringBuilder(capacity);
        sb.append(fieldA);
        sb.append(fieldB);
        sb.append(superField);
        sb.append(fieldC);
        return sb.toString();
    }

    /** int 값을 붙인 뒤 전체 문자열 반환 */
    public static String appendInt(int value, StringBuilder sb) {
        // The caller's builder is modified in place and keeps the appended digits.
        sb.append(String.valueOf(value));
        return sb.toString();
    }

    /** prefix + 객체 + suffix 연결 */
    public static String concatWith(String prefix, androidx.fragment.app.Fragment fragment, String suffix) {
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(fragment);
        sb.append(suffix);
        return sb.toString();
    }

    /** String + String 명시적 연결 */
    public static String concat(String a, String b) {
        return a + b;
    }

    /** String + String + String 명시적 연결 */
    public static String concat3(String a, String b, String c) {
        StringBuilder sb = new StringBuilder(a);
        sb.append(b);
        sb.append(c);
        return sb.toString();
    }

    /** int[] 하나를 담은 리스트 생성 */
    public static ArrayList<int[]> listOf(int[] value) {
        ArrayList<int[]> list = new ArrayList<>();
        list.add(value);
        return list;
    }

    /** 두 값의 합을 리스트에 추가 */
    public static void addSum(float base, float value, ArrayList<Float> result) {
        result.add(Float.valueOf(base + value));
    }

    /** 저장된 설정 값을 boolean으로 읽음 */
    public static boolean getDemoFlag(android.content.Context ctx, String key, Boolean defVal) {
        Object value = PrefsStore.restore(ctx, key, defVal);
        // Any stored value whose text is not "true" (case ignored) reads as false.
        return Boolean.valueOf(value.toString()).booleanValue();
    }

    /** 코드에 해당하는 사용자 이름 */
    public static String userNameFor(int code) {
        switch (code) {
            case 1: return "CurrentUser";
            case 2: return "User1";
            case 3: return "User2";
            case 4: return "User3";
            case 5: return "User4";
            case 6: return "AllUser";
            // An unknown code returns the four-letter text "null", not a null reference.
            default: return "null";
        }
    }
}
