package app.data;

/**
 * 일 수를 가진 기간 설정 (7/14/30일)
 */
public enum TrialPeriod {
    /**
     * Renaming a constant changes what name() returns and what valueOf() accepts.
     */
    Seven(7),
    Foruteen(14),
    Thirdty(30);

    public final int days;

    TrialPeriod(int days) {
        this.days = days;
    }
}
