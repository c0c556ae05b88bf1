/*
 * Holds the operation names that Function and ExpressionBuilder statically import and put into
 * Expression.Fun nodes as the function name. Interface fields are implicitly public static final
 * constants. Most values equal the field name, but some snake-case values differ from their Java
 * names.
 */
package com.selrotia.client.dsl;

public interface Const {

    /**
     * Name of the aliasing node built by ExpressionBuilder.as, which pairs an expression with a
     * literal name.
     */
    String as = "as";

    String toInt = "toInt";
    String toLong = "toLong";
    String toFloat = "toFloat";
    String toDouble = "toDouble";
    String toDecimal = "toDecimal";
    String toStr = "toStr";
    String toBool = "toBool";
    String concat = "concat";

    String substring = "substring";

    String map = "map";
    String array = "array";
    String struct = "struct";

    String sha1 = "sha1";

    /**
     * Aggregate names; count takes any value through lit, while the others take an expression.
     */
    String count = "count";
    String count_distinct = "count_distinct";
    String first = "first";
    String last = "last";

    /**
     * Names of comparison and logic operators.
     */
    String and = "and";
    String or = "or";
    String gt = "gt";
    String lt = "lt";
    String leq = "leq";
    String geq = "geq";
    String between = "between";
    String isNull = "isNull";
    String isNotNull = "isNotNull";
    String equalTo = "equalTo";
    String notEqual = "notEqual";
    String like = "like";

    String sum = "sum";
    String avg = "avg";
    String max = "max";
    String min = "min";
    String array_sum = "array_sum";
    String collect_list = "collect_list";
    String collect_set = "collect_set";

    String length = "length";
    String explode = "explode";
    String split = "split";

    /**
     * when, otherwise and coalesce build conditional nodes; the receiver or condition comes first
     * in the argument list.
     */
    String when = "when";
    String coalesce = "coalesce";
    String otherwise = "otherwise";

    String getItem = "getItem";
    String expr = "expr";
    String asc = "asc";
    String desc = "desc";

    String plus = "plus";
    String minus = "minus";
    String multiply = "multiply";
    String divide = "divide";
    String mod = "mod";

    String not = "not";

    String contains = "contains";
    /**
     * These values are snake-case strings (starts_with, ends_with, replace_all), so the name
     * written into a node differs from the Java field name.
     */
    String startsWith = "starts_with";
    String endsWith = "ends_with";
    String replaceAll = "replace_all";

    /**
     * Date and time operation names used by the date factories in Function.
     */
    String to_sec = "to_sec";
    String to_date = "to_date";
    String date_now = "date_now";
    String parse_date = "parse_date";
    String format_date = "format_date";
    String date_diff = "date_diff";

    String to_utc_date = "to_utc_date";
    String from_utc_date = "from_utc_date";
}
