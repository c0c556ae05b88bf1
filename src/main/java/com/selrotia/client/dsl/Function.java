/*
 * Provides static factories for expression nodes, so callers can start trees from columns,
 * literals and functions. Functions are built by fun as a Const name plus argument nodes, and
 * plain values are wrapped through lit unless they are already expressions. obj restricts map and
 * array keys to strings and numbers. The last two helpers are unrelated to nodes: one joins SQL
 * lines and one builds immutable lists.
 */
package com.selrotia.client.dsl;

import com.google.common.collect.ImmutableList;
import com.selrotia.client.error.ConfigException;

import java.util.List;

public class Function {

    static Expression fun(String fun, Expression... expressions) {
        // Package-private; every function node is created through here, taking the varargs array
        // as its arguments.
        return new Expression.Fun(fun, expressions);
    }

    static Expression obj(Object value) {
        // Only String and Number values become Obj nodes; any other type fails here, before a tree
        // is sent anywhere.
        if (value instanceof String || value instanceof Number) {
            return new Expression.Obj(value);
        }
        // The message names the rejected class, for example a Boolean key gives "unsupported
        // argument type [class java.lang.Boolean]".
        throw new ConfigException(String.format("unsupported argument type [%s]", value.getClass()));
    }

    public static Expression col(String value) {
        return new Expression.Col(value, null);
    }

    public static Expression lit(Object value) {
        // An Expression passes through unchanged, so lit(col("a")) returns the same Col node
        // instead of wrapping it.
        if (value instanceof Expression) {
            return (Expression) value;
        }
        return new Expression.Lit(value);
    }

    public static Expression asc(String columnName) {
        // The column name is sent as a literal string, not as a Col node; desc does the same.
        return fun(Const.asc, lit(columnName));
    }

    public static Expression desc(String columnName) {
        return fun(Const.desc, lit(columnName));
    }

    public static Expression expr(String expr) {
        return fun(Const.expr, lit(expr));
    }

    public static Expression not(Expression expr) {
        return fun(Const.not, expr);
    }

    public static Expression when(Expression condition, Expression value) {
        return fun(Const.when, condition, value);
    }

    public static Expression coalesce(Expression... expressions) {
        // With no arguments this yields a Fun with an empty argument list; struct, concat, map and
        // array behave the same way.
        return fun(Const.coalesce, expressions);
    }

    public static Expression struct(Expression... expressions) {
        return fun(Const.struct, expressions);
    }

    public static Expression count(Object value) {
        // The argument goes through lit, so count("*") sends a literal while count(col("a")) sends
        // the column node itself.
        return fun(Const.count, lit(value));
    }

    public static Expression count_distinct(Expression expression) {
        return fun(Const.count_distinct, expression);
    }

    public static Expression first(Expression expression) {
        return fun(Const.first, expression);
    }

    public static Expression last(Expression expression) {
        return fun(Const.last, expression);
    }

    public static Expression sum(Expression expression) {
        return fun(Const.sum, expression);
    }

    public static Expression max(Expression expression) {
        return fun(Const.max, expression);
    }

    public static Expression avg(Expression expression) {
        return fun(Const.avg, expression);
    }

    public static Expression min(Expression expression) {
        return fun(Const.min, expression);
    }

    public static Expression collect_list(Expression expression) {
        return fun(Const.collect_list, expression);
    }

    public static Expression collect_set(Expression expression) {
        return fun(Const.collect_set, expression);
    }

    public static Expression sha1(Expression expression) {
        return fun(Const.sha1, expression);
    }

    public static Expression length(Expression expression) {
        return fun(Const.length, expression);
    }

    public static Expression split(Expression col, String pattern) {
        // The pattern is sent as a literal string after the column.
        return fun(Const.split, col, lit(pattern));
    }

    public static Expression array_sum(Expression col) {
        return fun(Const.array_sum, col);
    }

    public static Expression concat(Expression... expressions) {
        return fun(Const.concat, expressions);
    }

    public static Expression map(Expression... expressions) {
        return fun(Const.map, expressions);
    }

    public static Expression array(Expression... expressions) {
        return fun(Const.array, expressions);
    }

    public static Expression explode(Expression expression) {
        return fun(Const.explode, expression);
    }

    ///////////////////////
    //// Date and time ////
    ///////////////////////

    public static Expression to_sec(Expression col) {
        return fun(Const.to_sec, col);
    }

    public static Expression to_date(Expression col) {
        return fun(Const.to_date, col);
    }

    public static Expression date_now() {
        // Builds a Fun with no arguments.
        return fun(Const.date_now);
    }

    public static Expression parse_date(Expression col, String format) {
        // The format string is sent as a literal second argument; format_date follows the same
        // layout.
        return fun(Const.parse_date, col, lit(format));
    }

    public static Expression format_date(Expression col, String format) {
        return fun(Const.format_date, col, lit(format));
    }

    public static Expression date_diff(Expression col1, Expression col2) {
        return fun(Const.date_diff, col1, col2);
    }

    public static Expression to_utc_date(Expression col, String timezone) {
        // The timezone is a literal string after the column; from_utc_date uses the same order.
        return fun(Const.to_utc_date, col, lit(timezone));
    }

    public static Expression from_utc_date(Expression col, String timezone) {
        return fun(Const.from_utc_date, col, lit(timezone));
    }


    ////////////////////////////
    //// Utility statements ////
    ////////////////////////////

    public static String $(String... sql) {
        // Joins the parts with the platform line separator, so $("SELECT a", "FROM t") gives two
        // lines, and no arguments give an empty string.
        return String.join(System.lineSeparator(), sql);
    }

    public static <T> List<T> list(T... obj) {
        // The Guava builder rejects null elements with NullPointerException and returns an
        // immutable list in argument order.
        return ImmutableList.<T>builder().add(obj).build();
    }
}
