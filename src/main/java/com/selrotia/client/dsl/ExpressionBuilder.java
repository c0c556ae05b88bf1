/*
 * Gives every expression node fluent methods that each build a new Fun node with a Const name and
 * self() as the first argument. The receiver is never changed, so chaining nests nodes:
 * col("a").gt(1).and(col("b").isNull()) becomes Fun and over Fun gt [Col a, Lit 1] and Fun isNull
 * [Col b]. Plain values go through lit, which passes an Expression through unchanged, so arguments
 * such as gt(col("b")) compare against another column instead of a literal.
 */
package com.selrotia.client.dsl;

import static com.selrotia.client.dsl.Const.*;
import static com.selrotia.client.dsl.Function.*;

abstract class ExpressionBuilder {

    /**
     * Returns the node to use as first argument; Expression returns this.
     */
    protected abstract Expression self();

    public Expression as(String name) {
        // The alias is wrapped as a literal string, so the node is Fun as [receiver, Lit name].
        return fun(as, self(), lit(name));
    }

    public Expression and(Expression col) {
        return fun(and, self(), col);
    }

    public Expression or(Expression col) {
        return fun(or, self(), col);
    }

    public Expression equalTo(Object value) {
        return fun(equalTo, self(), lit(value));
    }

    public Expression notEqual(Object value) {
        return fun(notEqual, self(), lit(value));
    }

    public Expression gt(Object value) {
        return fun(gt, self(), lit(value));
    }

    public Expression lt(Object value) {
        return fun(lt, self(), lit(value));
    }

    public Expression leq(Object value) {
        return fun(leq, self(), lit(value));
    }

    public Expression geq(Object value) {
        return fun(geq, self(), lit(value));
    }

    public Expression between(Object lower, Object upper) {
        // Arguments keep the order receiver, lower, upper; both bounds go through lit.
        return fun(between, self(), lit(lower), lit(upper));
    }

    public Expression isNull() {
        return fun(isNull, self());
    }

    public Expression isNotNull() {
        return fun(isNotNull, self());
    }

    public Expression like(String name) {
        return fun(like, self(), lit(name));
    }

    public Expression when(Expression condition, Expression value) {
        // Argument order is receiver, condition, value, which lets conditions be chained onto an
        // existing when node.
        return fun(when, self(), condition, value);
    }

    public Expression otherwise(Expression value) {
        // Adds the fallback value as second argument after the receiver.
        return fun(otherwise, self(), value);
    }

    /**
     * The key is wrapped with obj, not lit, so it becomes an Obj node; only the two public
     * overloads reach it, which limits keys to Number or String at compile time.
     */
    private Expression getItem(Object value) {
        return fun(getItem, self(), obj(value));
    }

    public Expression getItem(Number value) {
        return getItem((Object) value);
    }

    public Expression getItem(String value) {
        return getItem((Object) value);
    }

    public Expression plus(Object value) {
        return fun(plus, self(), lit(value));
    }

    public Expression minus(Object value) {
        return fun(minus, self(), lit(value));
    }

    public Expression multiply(Object value) {
        return fun(multiply, self(), lit(value));
    }

    public Expression divide(Object value) {
        return fun(divide, self(), lit(value));
    }

    public Expression mod(Object value) {
        return fun(mod, self(), lit(value));
    }

    public Expression substring(Integer startIndex, Integer len) {
        // Boxed Integer parameters mean a null index becomes Lit with a null value rather than
        // failing here.
        return fun(substring, self(), lit(startIndex), lit(len));
    }

    public Expression contains(Object value) {
        return fun(contains, self(), lit(value));
    }

    public Expression startsWith(Object value) {
        return fun(startsWith, self(), lit(value));
    }

    public Expression endsWith(Object value) {
        return fun(endsWith, self(), lit(value));
    }

    public Expression replaceAll(String regex, String replacement) {
        return fun(replaceAll, self(), lit(regex), lit(replacement));
    }

    public Expression toInt() {
        return fun(toInt, self());
    }

    public Expression toLong() {
        return fun(toLong, self());
    }

    public Expression toFloat() {
        return fun(toFloat, self());
    }

    public Expression toDouble() {
        return fun(toDouble, self());
    }

    public Expression toDecimal(int precision, int scale) {
        // Precision and scale are autoboxed to Integer literals, so toDecimal(10, 2) gives Fun
        // toDecimal [receiver, Lit 10, Lit 2].
        return fun(toDecimal, self(), lit(precision), lit(scale));
    }

    public Expression toStr() {
        return fun(toStr, self());
    }

    public Expression toBool() {
        return fun(toBool, self());
    }

}
