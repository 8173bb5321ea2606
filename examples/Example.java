import com.gitee.garnetia.bee.core.jdbc.dialect.JdbcDialect;
import com.gitee.garnetia.bee.core.jdbc.dialect.impl.Gbase8aJdbcDialect;
import com.gitee.garnetia.bee.core.jdbc.dialect.impl.GreenplumJdbcDialect;
import com.gitee.garnetia.bee.core.jdbc.dialect.impl.HashDataJdbcDialect;
import com.gitee.garnetia.bee.core.jdbc.dialect.impl.MySqlJdbcDialect;
import com.gitee.garnetia.bee.core.jdbc.dialect.impl.PostgreSqlJdbcDialect;
import com.gitee.garnetia.bee.core.jdbc.dialect.impl.TidbJdbcDialect;
import com.gitee.garnetia.bee.core.jdbc.enums.DataSourceType;
import com.gitee.garnetia.bee.core.jdbc.relational.ConnectionInfo;
import com.gitee.garnetia.bee.core.jdbc.relational.MetaDataSource;

import java.util.List;
import java.util.Locale;

/**
 * Connects to a database through its dialect and prints the server, its schemas and the tables
 * of one schema.
 * Arguments: TYPE JDBC_URL USER PASSWORD [SCHEMA], TYPE being MYSQL, TIDB, GBASE8A, POSTGRESQL,
 * GREENPLUM or HASHDATA; without SCHEMA the first schema listed is shown.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: Example TYPE JDBC_URL USER PASSWORD [SCHEMA]");
            System.exit(2);
        }
        DataSourceType type = DataSourceType.valueOf(args[0].toUpperCase(Locale.ROOT));
        ConnectionInfo info = ConnectionInfo.builder().withDataSourceType(type)
                .withUrl(args[1]).withUsername(args[2]).withPassword(args[3]).build();
        try (JdbcDialect dialect = switch (type) {
            case MYSQL -> new MySqlJdbcDialect(info);
            case TIDB -> new TidbJdbcDialect(info);
            case GBASE8A -> new Gbase8aJdbcDialect(info);
            case POSTGRESQL -> new PostgreSqlJdbcDialect(info);
            case GREENPLUM -> new GreenplumJdbcDialect(info);
            case HASHDATA -> new HashDataJdbcDialect(info);
            default -> throw new IllegalArgumentException("no JDBC dialect in this example for " + type);
        }) {
            MetaDataSource source = dialect.testConnection(info);
            System.out.println("product: " + source.getDatabaseProductName());
            System.out.println("version: " + source.getDatabaseVersion());
            List<String> schemas = dialect.getSchemas();
            System.out.println("schemas: " + schemas);
            String schema = args.length > 4 ? args[4] : schemas.isEmpty() ? null : schemas.get(0);
            if (schema != null) {
                System.out.println("tables of " + schema + ": " + dialect.getTableNames(schema));
            }
        } catch (RuntimeException e) {
            System.err.println("error: " + e.getMessage());
            System.exit(1);
        }
    }
}
