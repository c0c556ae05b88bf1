/*
 * Defines the four node kinds of an expression tree: column reference, literal, plain object value
 * and named function applied to argument nodes. Jackson writes each node with its subtype name in
 * a type property, so a Fun serializes its name and nested args recursively and can be read back
 * into the same classes. Every node inherits the fluent ExpressionBuilder methods, and self()
 * returns the node so those methods wrap it.
 */
package com.selrotia.client.dsl;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * With Id.NAME and As.PROPERTY, Jackson stores "Col", "Lit", "Obj" or "Fun" in a type property of
 * each node object and uses it to choose the subclass on read.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY)
@JsonSubTypes({
        @JsonSubTypes.Type(value = Expression.Col.class, name = "Col"),
        @JsonSubTypes.Type(value = Expression.Lit.class, name = "Lit"),
        @JsonSubTypes.Type(value = Expression.Obj.class, name = "Obj"),
        @JsonSubTypes.Type(value = Expression.Fun.class, name = "Fun")
})
public abstract class Expression extends ExpressionBuilder {

    public static class Col extends Expression {

        public final String value;
        /**
         * Function.col always passes null here.
         */
        public final String stage;

        public Col(@JsonProperty("value") String value, @JsonProperty("stage") String stage) {
            this.value = value;
            this.stage = stage;
        }

        @Override
        public String toString() {
            return "Col{" + value + '}';
        }
    }

    public static class Lit extends Expression {

        public final Object value;

        Lit(@JsonProperty("value") Object value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return "Lit{" + value + '}';
        }
    }

    public static class Obj extends Expression {

        /**
         * Holds a key for getItem; Function.obj only creates it for a String or a Number.
         */
        public final Object value;

        Obj(@JsonProperty("value") Object value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return "Obj{" + value + '}';
        }
    }

    public static class Fun extends Expression {

        @JsonProperty("value")
        public final String fun;
        public final List<Expression> arg;

        /**
         * The function name is bound to JSON property "value", not "fun", so the serialized name
         * field is "value".
         */
        Fun(@JsonProperty("value") String fun, @JsonProperty("arg") Expression... arg) {
            this.fun = fun;
            // The varargs are copied into an ImmutableList, which throws NullPointerException if
            // any element is null; a call with no arguments gives an empty list.
            this.arg = ImmutableList.copyOf(arg);
        }

        @Override
        public String toString() {
            return "Fun{" +
                    "fun=" + fun +
                    ", arg=" + arg +
                    '}';
        }
    }

    @Override
    protected Expression self() {
        return this;
    }

}
