/*
 * Part of the stand-in Zen server (see StandInServer); not the real engine. Turns the client's
 * DataFrame, WriteRequest and expression trees into Apache Spark Datasets, run in local mode:
 * data links are folders of the data folder, "sql" runs Spark SQL, "catalog" uses Spark's catalog.
 */
package com.selrotia.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selrotia.client.DataFrame;
import com.selrotia.client.WriteRequest;
import com.selrotia.client.dsl.Expression;
import com.selrotia.client.option.DataFormat;
import com.selrotia.client.option.SaveMode;
import com.selrotia.client.synsugar.Catalog;
import com.selrotia.client.synsugar.Sql;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.ArrayType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.selrotia.client.dsl.Const.*;

class SparkJobs {

    private final ObjectMapper mapper = new ObjectMapper();
    private final SparkSession spark;
    private final File dataFolder;

    SparkJobs(File dataFolder) {
        this.dataFolder = dataFolder;
        this.spark = SparkSession.builder()
                .master("local[2]")
                .appName("zen-stand-in")
                .config("spark.driver.host", "localhost")
                .config("spark.driver.bindAddress", "localhost")
                .config("spark.ui.enabled", false)
                .config("spark.sql.shuffle.partitions", 1)
                .config("spark.sql.jsonGenerator.ignoreNullFields", false)
                .config("spark.sql.warehouse.dir", new File(dataFolder, "warehouse").getAbsolutePath())
                .getOrCreate();
    }

    Dataset<Row> evaluate(DataFrame df) {
        return evaluate(df, new HashMap<>());
    }

    /**
     * Records the Dataset of the frame's own stage and of each operation's stage, so that a Col
     * with a stage is resolved against the Dataset that stage produced.
     */
    private Dataset<Row> evaluate(DataFrame df, Map<String, Dataset<Row>> stages) {
        Dataset<Row> ds = load(df);
        stages.put(df.getStage(), ds);
        for (DataFrame.Operation op : df.getOps()) {
            ds = apply(ds, op, stages);
            stages.put(op.getStage(), ds);
        }
        return ds;
    }

    /**
     * Each row as an object with every column in schema order, nulls included.
     */
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> rows(Dataset<Row> ds) throws IOException {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String json : ds.toJSON().collectAsList()) {
            rows.add(mapper.readValue(json, Map.class));
        }
        return rows;
    }

    void write(WriteRequest request) {
        Map<String, String> options = new HashMap<>(request.options);
        String mode = options.remove(SaveMode.KEY);
        DataFrameWriter<Row> writer = evaluate(request.dataFrame).write()
                .mode(mode == null ? SaveMode.ERROR : mode)
                .options(options);
        if (request.partitions != null) {
            writer = writer.partitionBy(request.partitions);
        }
        if (Catalog.CATALOG.equals(request.dataLinkId)) {
            String namespace = request.reference.substring(0, request.reference.indexOf('.'));
            spark.sql("CREATE NAMESPACE IF NOT EXISTS IDENTIFIER(:namespace)", Map.of("namespace", namespace));
            writer.saveAsTable(request.reference);
        } else {
            writer.format(format(request.dataFormat)).save(path(request.dataLinkId, request.reference));
        }
    }

    private Dataset<Row> load(DataFrame df) {
        String first = df.getReference().get(0);
        switch (df.getDataLinkId()) {
            case Sql.SQL:
                return spark.sql(first);
            case Catalog.CATALOG:
                return Catalog.LIST.equals(first) ? catalogList() : spark.table(first);
            default:
                String[] paths = df.getReference().stream()
                        .map(reference -> path(df.getDataLinkId(), reference))
                        .toArray(String[]::new);
                return spark.read().format(format(df.getDataFormat())).options(df.getOptions()).load(paths);
        }
    }

    private Dataset<Row> catalogList() {
        List<Row> rows = new ArrayList<>();
        for (Row namespace : spark.sql("SHOW NAMESPACES").collectAsList()) {
            Map<String, Object> args = Map.of("namespace", namespace.getString(0));
            for (Row table : spark.sql("SHOW TABLES IN IDENTIFIER(:namespace)", args).collectAsList()) {
                rows.add(RowFactory.create(namespace.getString(0), table.getString(1)));
            }
        }
        return spark.createDataFrame(rows, new StructType().add("namespace", "string").add("dataset", "string"));
    }

    private String path(String dataLinkId, String reference) {
        return new File(new File(dataFolder, dataLinkId), reference).getAbsolutePath();
    }

    private static String format(DataFormat format) {
        return format == DataFormat.TEXT_PLAIN ? "text" : format.name().toLowerCase(Locale.ROOT);
    }

    private Dataset<Row> apply(Dataset<Row> ds, DataFrame.Operation op, Map<String, Dataset<Row>> stages) {
        if (op instanceof DataFrame.Select select) {
            return ds.select(columns(select.expressions, ds, stages));
        } else if (op instanceof DataFrame.Where where) {
            return ds.where(column(where.expression, ds, stages));
        } else if (op instanceof DataFrame.Join join) {
            Dataset<Row> other = evaluate(join.dataFrame, stages);
            String type = op instanceof DataFrame.LeftJoin ? "left" : "inner";
            return ds.join(other, column(join.expression, ds, stages), type);
        } else if (op instanceof DataFrame.GroupBy groupBy) {
            Column[] aggs = columns(groupBy.aggs, ds, stages);
            return ds.groupBy(columns(groupBy.groupBy, ds, stages))
                    .agg(aggs[0], Arrays.copyOfRange(aggs, 1, aggs.length));
        } else if (op instanceof DataFrame.Limit limit) {
            return ds.limit(limit.limit);
        } else if (op instanceof DataFrame.Sort sort) {
            return ds.sort(columns(sort.expressions, ds, stages));
        } else if (op instanceof DataFrame.Distinct) {
            return ds.distinct();
        } else if (op instanceof DataFrame.WithColumn withColumn) {
            return ds.withColumn(withColumn.colName, column(withColumn.expression, ds, stages));
        } else if (op instanceof DataFrame.DropColumn dropColumn) {
            return ds.drop(dropColumn.colName);
        }
        throw new IllegalArgumentException("unknown operation " + op);
    }

    private Column[] columns(List<Expression> expressions, Dataset<Row> ds, Map<String, Dataset<Row>> stages) {
        return expressions.stream().map(e -> column(e, ds, stages)).toArray(Column[]::new);
    }

    private static String text(Expression.Fun fun, int index) {
        return String.valueOf(((Expression.Lit) fun.arg.get(index)).value);
    }

    private Column column(Expression e, Dataset<Row> ds, Map<String, Dataset<Row>> stages) {
        if (e instanceof Expression.Col col) {
            return col.stage == null ? functions.col(col.value) : stages.get(col.stage).col(col.value);
        } else if (e instanceof Expression.Lit lit) {
            return functions.lit(lit.value);
        } else if (e instanceof Expression.Obj obj) {
            return functions.lit(obj.value);
        }
        Expression.Fun f = (Expression.Fun) e;
        Column[] a = columns(f.arg, ds, stages);
        return switch (f.fun) {
            case as -> a[0].as(text(f, 1));
            case toInt -> a[0].cast("int");
            case toLong -> a[0].cast("bigint");
            case toFloat -> a[0].cast("float");
            case toDouble -> a[0].cast("double");
            case toStr -> a[0].cast("string");
            case toBool -> a[0].cast("boolean");
            case toDecimal -> a[0].cast(DataTypes.createDecimalType(
                    Integer.parseInt(text(f, 1)), Integer.parseInt(text(f, 2))));
            case and -> a[0].and(a[1]);
            case or -> a[0].or(a[1]);
            case gt -> a[0].gt(a[1]);
            case lt -> a[0].lt(a[1]);
            case leq -> a[0].leq(a[1]);
            case geq -> a[0].geq(a[1]);
            case equalTo -> a[0].equalTo(a[1]);
            case notEqual -> a[0].notEqual(a[1]);
            case between -> a[0].between(a[1], a[2]);
            case isNull -> a[0].isNull();
            case isNotNull -> a[0].isNotNull();
            case like -> a[0].like(text(f, 1));
            case plus -> a[0].plus(a[1]);
            case minus -> a[0].minus(a[1]);
            case multiply -> a[0].multiply(a[1]);
            case divide -> a[0].divide(a[1]);
            case mod -> a[0].mod(a[1]);
            case contains -> a[0].contains(a[1]);
            case startsWith -> a[0].startsWith(a[1]);
            case endsWith -> a[0].endsWith(a[1]);
            case getItem -> a[0].getItem(((Expression.Obj) f.arg.get(1)).value);
            case substring -> a[0].substr(a[1], a[2]);
            case replaceAll -> functions.regexp_replace(a[0], a[1], a[2]);
            case when -> a.length == 2 ? functions.when(a[0], a[1]) : a[0].when(a[1], a[2]);
            case otherwise -> a[0].otherwise(a[1]);
            case not -> functions.not(a[0]);
            case coalesce -> functions.coalesce(a);
            case struct -> functions.struct(a);
            case concat -> functions.concat(a);
            case map -> functions.map(a);
            case array -> functions.array(a);
            case explode -> functions.explode(a[0]);
            case split -> functions.split(a[0], text(f, 1));
            case sha1 -> functions.sha1(a[0]);
            case length -> functions.length(a[0]);
            case count -> functions.count(a[0]);
            case count_distinct -> functions.count_distinct(a[0]);
            case first -> functions.first(a[0]);
            case last -> functions.last(a[0]);
            case sum -> functions.sum(a[0]);
            case avg -> functions.avg(a[0]);
            case max -> functions.max(a[0]);
            case min -> functions.min(a[0]);
            case collect_list -> functions.collect_list(a[0]);
            case collect_set -> functions.collect_set(a[0]);
            case array_sum -> {
                ArrayType type = (ArrayType) ds.select(a[0]).schema().fields()[0].dataType();
                yield functions.aggregate(a[0], functions.lit(0).cast(type.elementType()), Column::plus);
            }
            case expr -> functions.expr(text(f, 0));
            case asc -> functions.asc(text(f, 0));
            case desc -> functions.desc(text(f, 0));
            case to_sec -> functions.unix_timestamp(a[0]);
            case to_date -> functions.to_date(a[0]);
            case date_now -> functions.current_timestamp();
            case parse_date -> functions.to_timestamp(a[0], text(f, 1));
            case format_date -> functions.date_format(a[0], text(f, 1));
            case date_diff -> functions.datediff(a[0], a[1]);
            case to_utc_date -> functions.to_utc_timestamp(a[0], text(f, 1));
            case from_utc_date -> functions.from_utc_timestamp(a[0], text(f, 1));
            default -> throw new IllegalArgumentException("unknown function " + f.fun);
        };
    }
}
