/*
 * Holds the fixed annotation class names that every AnnotationProvider scans for, ahead of any
 * configured extras. Some are written as literal names and others come from class references.
 */
package com.quatator.annotation;

import com.quatator.utils.ArrayHelper;
import com.quatator.version.Version;

import java.util.ArrayList;
import java.util.Collection;

public final class CoreAnnotations {

    private static final String[] CORE_ANNOTATIONS = {
            "com.quatator.trandef.TransactionSupported",

            "com.quatator.trandef.TransactionsSupported",

            "com.quatator.trandef.LOBSupported",

            "com.quatator.trandef.LOBsSupported",

            ApplicationScopeSupported.class.getName(),

            "com.quatator.preconditions.SchemaSupported",

            Version.class.getName(),

            "com.quatator.preconditions.SynchronizationModeSupported" };

    private CoreAnnotations() {
    }

    /**
     * Each call passes in a new ArrayList, so the constructor that receives it gets its own
     * collection.
     */
    public static Collection<String> get() {
        return ArrayHelper.copyToCollection(CORE_ANNOTATIONS, 0, new ArrayList<String>());
    }

}
