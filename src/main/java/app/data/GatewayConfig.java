package app.data;

/**
 * 게이트웨이 서버 설정
 */
public final class GatewayConfig {

    // 사이트별 키 테이블 (없으면 null)
    public static final java.util.List<byte[]> encryptionKeys = java.util.Arrays.asList(
            new byte[16],
            null,
            new byte[16],
            new byte[16],
            new byte[16],
            null,
            new byte[16],
            null,
            null,
            new byte[16]
    );

    // 플래그
    public static final int[] encryptionFlags = {1, 0, 1, 1, 1, 0, 1, 0, 0, 1};

    // 사이트 이름
    public static final String[] siteNames = {
            "Acme US", "Acme DE", "Acme Suisse", "Acme Hong Kong",
            "test_site", "Acme South Africa", "Acme Taiwan", "Acme Taiwan 2",
            "Acme Taiwan 3", "Acme Taiwan 4"
    };

    // 지역명
    public static final String[] regionNames = {
            "Acme China", "Acme China 2", "Acme Canada",
            "Acme Taiwan 5", "Acme Taiwan 6", "Acme Taiwan 7",
            "Acme UAE", "Acme KSA", "Example Health Plan"
    };

    // 게이트웨이 URL
    public static final String[] gatewayUrls = {
            "https://telehealth-us.example/DeliverData/GatewayAPI.aspx",             // US
            "https://www.gateway-de.example/DeliverData/GatewayAPI.aspx",            // DE
            "https://www.gateway-de.example/DeliverData/GatewayAPI.aspx",            // Suisse
            "https://telehealth-tw.example/DeliverData/GatewayAPI.aspx",             // Hong Kong
            "http://203.0.113.23/SiteTest/DeliverData/GatewayAPI.aspx",              // test_site
            "https://telehealth-za.example/DeliverData/GatewayAPI.aspx",             // South Africa
            "https://telehealth-tw.example/DeliverData/GatewayAPI.aspx",             // Taiwan
            "https://www.care-portal.example/DeliverData/GetGatewayData.aspx",       // Taiwan 2
            "https://www.care-portal.example/clinic/DeliverData/GetGatewayData.aspx", // Taiwan 3
            "http://telecare-service.example:82/DeliverData/GetGatewayData.aspx"     // Taiwan 4
    };
}
