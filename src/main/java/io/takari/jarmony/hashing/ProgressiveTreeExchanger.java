/*
 * Hands out a chainable ExchangeSpecification that gathers paths and a depth; paths are kept in a
 * LinkedHashSet, so repeats are dropped and first-seen order is kept.
 */
package io.takari.jarmony.hashing;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ProgressiveTreeExchanger {
    public ExchangeSpecification path(String path) {
        return new ExchangeSpecification() {
            private final Set<String> paths = new LinkedHashSet<String>();
            private int depth;

            @Override
            public ExchangeSpecification path(String path) {
                this.paths.add(path);
                return this;
            }

            @Override
            public ExchangeSpecification toDepth(int depth) {
                this.depth = depth;
                return this;
            }

            @Override
            public void synchronize(Map<String, HashInfo> with) {

            }
        };
    }

    /**
     * path and toDepth return the same specification, so they can be chained before synchronize.
     */
    public static interface ExchangeSpecification {
        ExchangeSpecification path(String path);

        ExchangeSpecification toDepth(int depth);

        void synchronize(Map<String, HashInfo> with);

    }
}
