package ai.dralavik.example;

import static io.cucumber.junit.platform.engine.Constants.GLUE_PROPERTY_NAME;
import static io.cucumber.junit.platform.engine.Constants.PLUGIN_PROPERTY_NAME;

import org.junit.platform.suite.api.ConfigurationParameter;
import org.junit.platform.suite.api.IncludeEngines;
import org.junit.platform.suite.api.SelectPackages;
import org.junit.platform.suite.api.Suite;

/**
 * 以 JUnit Platform 執行範例 feature。
 */
@Suite
@IncludeEngines("cucumber")
@SelectPackages("ai.dralavik.example")
@ConfigurationParameter(key = GLUE_PROPERTY_NAME, value = "ai.dralavik.example")
@ConfigurationParameter(key = PLUGIN_PROPERTY_NAME, value = "pretty")
public class RunCucumberTest {
}
