package ai.dralavik.core.helper;

/**
 * 將 feature 檔中的參數文字解析為實際的值。
 */
public interface FeatureArgumentResolver {

    /**
     * 解析參數。
     *
     * @param argument feature 檔中的文字，可為 null
     * @return 解析後的值
     */
    Object resolve(String argument);

}
