/*
 * Describes a data query as a value: a source (data link id, reference list, format, options) plus
 * an ordered chain of operations, each tagged with its own random stage id. Each chaining method
 * such as select, where or join builds a new DataFrame whose operation list is the old one with
 * one entry appended, so the receiver keeps its own list and several chains can branch from one
 * frame. The engine is copied onto each derived frame, and collect or write hands the whole tree
 * to it, which Jackson turns into request JSON, including frames nested in joins.
 */
package com.selrotia.client;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.collect.ImmutableList;
import com.selrotia.client.dsl.Expression;
import com.selrotia.client.engine.DataEngine;
import com.selrotia.client.error.JobException;
import com.selrotia.client.option.DataFormat;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DataFrame {

    private final String dataLinkId;
    private final List<String> reference;
    private final DataFormat dataFormat;
    private final Map<String, String> options;
    /**
     * Operations in the order the chaining calls were made; frames from the builder start with an
     * empty list and each chaining call adds exactly one.
     */
    private final List<Operation> ops;
    /**
     * Stage id of the source itself, a random UUID when built by the builder; derived frames keep
     * it unchanged, and col() falls back to it when no operation exists yet.
     */
    private final String stage;

    /**
     * Not final because it is attached after construction; being private with no getter, Jackson
     * leaves it out of the serialized body, and a frame rebuilt from JSON has none until
     * setDataEngine is called.
     */
    private DataEngine engine;

    public String getDataLinkId() {
        return dataLinkId;
    }

    public List<String> getReference() {
        return reference;
    }

    public DataFormat getDataFormat() {
        return dataFormat;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    /**
     * Exposed as "operations" so the serialized property matches the constructor parameter name
     * and a frame round-trips through Jackson.
     */
    @JsonProperty("operations")
    public List<Operation> getOps() {
        return ops;
    }

    public String getStage() {
        return stage;
    }

    /**
     * Used by Jackson and by the builder; the lists and map are stored as given, not copied.
     */
    DataFrame(
            @JsonProperty("dataLinkId") String dataLinkId,
            @JsonProperty("reference") List<String> reference,
            @JsonProperty("dataFormat") DataFormat dataFormat,
            @JsonProperty("options") Map<String, String> options,
            @JsonProperty("operations")  List<Operation> ops,
            @JsonProperty("stage") String stage) {
        this.dataLinkId = dataLinkId;
        this.reference = reference;
        this.dataFormat = dataFormat;
        this.options = options;
        this.ops = ops;
        this.stage = stage;
    }

    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY)
    @JsonSubTypes({
            @JsonSubTypes.Type(value = Select.class, name = "Select"),
            @JsonSubTypes.Type(value = Where.class, name = "Where"),
            @JsonSubTypes.Type(value = Join.class, name = "Join"),
            @JsonSubTypes.Type(value = LeftJoin.class, name = "LeftJoin"),
            @JsonSubTypes.Type(value = GroupBy.class, name = "GroupBy"),
            @JsonSubTypes.Type(value = Limit.class, name = "Limit"),
            @JsonSubTypes.Type(value = Sort.class, name = "Sort"),
            @JsonSubTypes.Type(value = Distinct.class, name = "Distinct"),
            @JsonSubTypes.Type(value = WithColumn.class, name = "WithColumn"),
            @JsonSubTypes.Type(value = DropColumn.class, name = "DropColumn")
    })
    public static interface Operation {
        // Each operation carries its own stage id, which col() reads from the last operation to
        // tag column references.
        String getStage();
    }

    public static class Select implements Operation {

        public final List<Expression> expressions;
        private final String stage;

        private Select(
                @JsonProperty("expressions") List<Expression> expressions,
                @JsonProperty("stage") String stage) {
            this.expressions = expressions;
            this.stage = stage;
        }

        @Override
        public String toString() {
            return "\nSelect{" +
                    "expressions=" + expressions +
                    '}';
        }

        @Override
        public String getStage() {
            return stage;
        }
    }

    public static class Where implements Operation {

        public final Expression expression;
        private final String stage;

        private Where(
                @JsonProperty("expression") Expression expression,
                @JsonProperty("stage") String stage) {
            this.expression = expression;
            this.stage = stage;
        }

        @Override
        public String toString() {
            return "\nWhere{" +
                    "expression=" + expression +
                    '}';
        }

        @Override
        public String getStage() {
            return stage;
        }
    }

    /**
     * Holds the other DataFrame by reference, so serializing a join writes that frame, with its
     * own operation chain, nested inside this one.
     */
    public static class Join implements Operation {

        public final DataFrame dataFrame;
        public final Expression expression;
        private final String stage;

        private Join(
                @JsonProperty("dataFrame") DataFrame df,
                @JsonProperty("expression") Expression expression,
                @JsonProperty("stage") String stage) {
            this.dataFrame = df;
            this.expression = expression;
            this.stage = stage;
        }

        @Override
        public String toString() {
            return "\nJoin{" +
                    "dataFrame=" + dataFrame +
                    ", expression=" + expression +
                    '}';
        }

        @Override
        public String getStage() {
            return stage;
        }
    }

    /**
     * Shares every field and getStage with Join, so in JSON the two differ only by the type-name
     * property.
     */
    public static class LeftJoin extends Join {

        private LeftJoin(
                @JsonProperty("dataFrame") DataFrame df,
                @JsonProperty("expression") Expression expression,
                @JsonProperty("stage") String stage) {
            super(df, expression, stage);
        }

        @Override
        public String toString() {
            return "\nLeftJoin{" +
                    "dataFrame=" + dataFrame +
                    ", expression=" + expression +
                    '}';
        }
    }

    /**
     * groupBy() stores the caller's key list as given, while the aggregates are an immutable copy
     * of the varargs array.
     */
    public static class GroupBy implements Operation {

        public final List<Expression> groupBy;
        public final List<Expression> aggs;
        private final String stage;

        private GroupBy(
                @JsonProperty("groupBy") List<Expression> groupBy,
                @JsonProperty("aggs") List<Expression> aggs,
                @JsonProperty("stage") String stage) {
            this.groupBy = groupBy;
            this.aggs = aggs;
            this.stage = stage;
        }

        @Override
        public String toString() {
            return "\nGroupBy{" +
                    "groupBy=" + groupBy +
                    ", agg=" + aggs +
                    '}';
        }

        @Override
        public String getStage() {
            return stage;
        }
    }

    /**
     * Stored as passed; nothing here rejects zero or negative counts.
     */
    public static class Limit implements Operation {

        public final int limit;
        private final String stage;

        private Limit(
                @JsonProperty("limit") int limit,
                @JsonProperty("stage") String stage) {
            this.limit = limit;
            this.stage = stage;
        }

        @Override
        public String toString() {
            return "Limit{" +
                    "limit=" + limit +
                    '}';
        }

        @Override
        public String getStage() {
            return stage;
        }
    }

    public static class Distinct implements Operation {

        private final String stage;

        private Distinct(@JsonProperty("stage") String stage) {this.stage = stage;}

        @Override
        public String toString() {
            return "Distinct{}";
        }

        @Override
        public String getStage() {
            return stage;
        }
    }

    public static class Sort implements Operation {

        public final List<Expression> expressions;
        private final String stage;

        private Sort(
                @JsonProperty("expressions") List<Expression> expressions,
                @JsonProperty("stage") String stage) {
            this.expressions = expressions;
            this.stage = stage;
        }

        @Override
        public String toString() {
            return "Sort{" +
                    "expressions=" + expressions +
                    '}';
        }

        @Override
        public String getStage() {
            return stage;
        }
    }

    public static class WithColumn implements Operation {

        public final String colName;
        public final Expression expression;
        private final String stage;

        private WithColumn(@JsonProperty("colName") String colName,
                           @JsonProperty("expression") Expression expression,
                           @JsonProperty("stage") String stage) {
            this.colName = colName;
            this.expression = expression;
            this.stage = stage;
        }

        public String getStage() {
            return stage;
        }

        @Override
        public String toString() {
            return "WithColumn{" +
                    "colName='" + colName + '\'' +
                    ", expression=" + expression +
                    ", stage='" + stage + '\'' +
                    '}';
        }
    }

    public static class DropColumn implements Operation {

        public final String colName;
        private final String stage;

        private DropColumn(@JsonProperty("colName") String colName,
                           @JsonProperty("stage") String stage) {
            this.colName = colName;
            this.stage = stage;
        }

        public String getStage() {
            return stage;
        }

        @Override
        public String toString() {
            return "DropColumn{" +
                    "colName='" + colName + '\'' +
                    ", stage='" + stage + '\'' +
                    '}';
        }
    }

    /**
     * Builds a fresh immutable list with the existing operations first and the new one last, e.g.
     * [Select, Where] plus a Limit gives [Select, Where, Limit]; Guava's builder throws
     * NullPointerException on a null element.
     */
    private List<Operation> merge(Operation dfOp) {
        return new ImmutableList.Builder<Operation>()
                .addAll(ops)
                .add(dfOp)
                .build();
    }

    /**
     * Copies the source fields and the source stage unchanged and swaps in the longer list; the
     * engine must be copied too, because the constructor does not set it and collect or write on
     * the new frame would find none.
     */
    private DataFrame addOperation(Operation operation) {
        DataFrame newDf = new DataFrame(
                dataLinkId,
                reference,
                dataFormat,
                options,
                merge(operation),
                stage);
        newDf.setDataEngine(engine);
        return newDf;
    }

    /**
     * A fresh random id per operation, so in practice every step of every chain gets its own
     * stage.
     */
    private String uuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * ImmutableList.copyOf snapshots the varargs array, so later changes to a passed array do not
     * reach the operation; it throws NullPointerException on a null expression, and no arguments
     * give an empty list.
     */
    public DataFrame select(Expression... expressions) {
        return addOperation(
                new Select(
                        ImmutableList.copyOf(expressions),
                        uuid()));
    }

    public DataFrame where(Expression expr) {
        return addOperation(
                new Where(
                        expr,
                        uuid()));
    }

    /**
     * The joined frame is kept by reference; since chaining on df creates new frames, later calls
     * on df do not change this join.
     */
    public DataFrame join(DataFrame df, Expression expr) {
        return addOperation(
                new Join(
                        df,
                        expr,
                        uuid()));
    }

    public DataFrame leftJoin(DataFrame df, Expression expr) {
        return addOperation(
                new LeftJoin(
                        df,
                        expr,
                        uuid()));
    }

    /**
     * Unlike the aggregates, the group list is not copied, so the caller's own list object is what
     * gets serialized.
     */
    public DataFrame groupBy(List<Expression> group, Expression... aggs) {
        return addOperation(
                new GroupBy(
                        group,
                        ImmutableList.copyOf(aggs),
                        uuid()));
    }

    public DataFrame limit(int limit) {
        return addOperation(
                new Limit(
                        limit,
                        uuid()));
    }

    public DataFrame sort(Expression... expressions) {
        return addOperation(new Sort(
                ImmutableList.copyOf(expressions),
                uuid()));
    }

    public DataFrame distinct() {
        return addOperation(new Distinct(uuid()));
    }

    public DataFrame withColumn(String colName, Expression expr) {
        return addOperation(new WithColumn(colName, expr, uuid()));
    }

    public DataFrame dropColumn(String colName) {
        return addOperation(new DropColumn(colName, uuid()));
    }

    /**
     * Uses the stage of the newest operation, or the frame's own stage when there is none. For a
     * builder frame with stage S, where(e) appends a Where with stage W; col("a") on the result
     * gives Col("a", W), while col("a") on the original still gives Col("a", S).
     */
    public Expression col(String value) {
        String stage = ops.size() > 0 ? ops.get(ops.size() - 1).getStage() : this.stage;
        return new Expression.Col(value, stage);
    }

    @Override
    public String toString() {
        return "DataFrame{" +
                "dataLinkId='" + dataLinkId + '\'' +
                ", reference='" + reference + '\'' +
                ", dataFormat=" + dataFormat +
                ", options=" + options +
                ", ops=" + ops +
                '}';
    }

    void setDataEngine(DataEngine engine) {
        this.engine = engine;
    }

    /**
     * An IOException from the engine becomes a JobException whose message includes the cause's
     * text; a frame with no engine attached fails here with a NullPointerException.
     */
    public ResultSet collect() throws JobException {
        try {
            return engine.collect(this);
        } catch (IOException e) {
            throw new JobException(String.format("dataframe collect operation failed [%s]", e), e);
        }
    }

    /**
     * Returns a write builder preset with this frame's engine, the target data link id and this
     * frame; the caller finishes configuring it.
     */
    public WriteRequestBuilder write(String dataLinkId) {
        return WriteRequestBuilder.newBuilder(engine)
                .dataLinkId(dataLinkId)
                .dataFrame(this);
    }

}
