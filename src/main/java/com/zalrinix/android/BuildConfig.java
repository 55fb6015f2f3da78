package com.zalrinix.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zalrinix.android";
    public static final String BUILD_TYPE = "release";
    public static final String API_BASE_URL = "https://api.repair.example";
    public static final boolean DIRECT_GATEWAY = true;
    public static final int VERSION_CODE = 35;
    public static final String VERSION_NAME = "1.0.35";
    public static final String RELEASE_CHANNEL = "public";
    public static final String LEGAL_EFFECTIVE_DATE = "2026-09-16";
    public static final String LEGAL_OPERATOR_NAME = "示例运营方";
    public static final String LEGAL_REGISTERED_ADDRESS = "示例市示例路1号";
    public static final String LEGAL_SERVICE_EMAIL = "contact@example.com";
    public static final String LEGAL_PRIVACY_EMAIL = "contact@example.com";
    public static final String LEGAL_ICP_NUMBER = "粤ICP备00000000号";
    public static final String LEGAL_APP_FILING_NUMBER = "粤ICP备00000000号-2A";
    public static final String LEGAL_ALGORITHM_FILING_NUMBER = "不适用（依法不适用）";
    public static final String LEGAL_PUBLIC_SECURITY_FILING_NUMBER = "粤公网安备00000000000000号";
    public static final String LEGAL_SERVER_REGION = "中国大陆-广东广州";
    public static final String LEGAL_WORK_ORDER_RETENTION = "365 日";
    public static final String LEGAL_CHAT_RETENTION = "180 日";
    public static final String LEGAL_AUDIT_RETENTION = "365 日";
    public static final String LEGAL_BACKUP_RETENTION = "30 日";
}
