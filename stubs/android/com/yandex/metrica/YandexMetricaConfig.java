/*
 * Stand-in for the AppMetrica (Yandex Metrica) SDK's configuration; see YandexMetrica. It only
 * holds the API key it was built with.
 */
package com.yandex.metrica;

/**
 * Built with newConfigBuilder(apiKey).build().
 */
public final class YandexMetricaConfig {
    final String apiKey;

    private YandexMetricaConfig(String apiKey) {
        this.apiKey = apiKey;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static final class Builder {
        private final String apiKey;

        private Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public YandexMetricaConfig build() {
            return new YandexMetricaConfig(apiKey);
        }
    }
}
