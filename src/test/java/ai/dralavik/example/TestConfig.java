package ai.dralavik.example;

import ai.dralavik.spring.TrackingDataSource;
import ai.dralavik.spring.auth.Authenticator;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;

/**
 * 受測專案的測試設定：Authenticator，以及包裝為 {@link TrackingDataSource} 的 DataSource。
 */
@TestConfiguration
public class TestConfig {

    @Bean
    public Authenticator authenticator() {
        // Turns actor "amy" into "token-amy". A null actor id gives a null token.
        return actorId -> actorId == null ? null : "token-" + actorId;
    }

    /**
     * Replacing Boot's DataSource bean means the app's own JdbcTemplate writes also pass through
     * the tracker.
     */
    @Bean
    public DataSource dataSource(DataSourceProperties properties) {
        // Wrapped so that endScenario empties only the tables a scenario wrote.
        return new TrackingDataSource(properties.initializeDataSourceBuilder().build());
    }

}
