// Stand-in for the Evotor SDK, written for this build: the answer of a terminal command. Java, as callers
// read its result and error both as nullable and as non-null.
package ru.evotor.framework.core;

import android.os.Bundle;

public interface IntegrationManagerFuture {

    Result getResult() throws IntegrationException;

    final class Result {
        public enum Type { OK, ERROR }

        private final Type type;
        private final Error error;
        private final Bundle data;

        public Result(Type type, Error error, Bundle data) {
            this.type = type;
            this.error = error;
            this.data = data;
        }

        public Type getType() { return type; }
        public Error getError() { return error; }
        public Bundle getData() { return data; }
    }
}
