// Stand-in for the UTS runtime's annotation: the name under which a function is exported to JS.
package io.dcloud.uts;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface JsName {
    String value();
}
