package ai.dralavik.spring;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * 條件物件：僅在 {@link DralaVikBridge} 有 instance 時成立。
 */
public class CucumberActiveCondition implements Condition {

    /**
     * Evaluated when Spring processes the condition; a null bridge instance makes any annotated
     * bean or configuration be skipped.
     */
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // 只要有 Bridge instance 就放行。
        return DralaVikBridge.getInstance() != null;
    }
}
