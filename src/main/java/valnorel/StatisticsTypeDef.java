/*
 * Source-only marker for int statistics type codes; it has no runtime effect.
 */
package valnorel;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface StatisticsTypeDef {
}
