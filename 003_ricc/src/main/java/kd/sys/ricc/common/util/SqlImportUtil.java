package kd.sys.ricc.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.exception.RiccBizException;

public class SqlImportUtil {
    private static final Log log = LogFactory.getLog(SqlImportUtil.class);
    private  SqlImportUtil(){}

    /**
     * 将SQL文件中的全部语句读取到sqlStr,并EXECUTE
     * @param filePath sql文件资源路径
     * @param dbRoute 指定数据库路由
     * @return boolean
     */
    public static boolean excuteSqlFileByFilePath(String filePath,DBRoute dbRoute) {
        String sqlStr;
        try{
             // Any read failure, including a missing resource, is logged and rethrown as
             // RiccBizException instead of returning false.
             sqlStr = readAllFileLines(filePath);
        }catch(Exception e){
            log.info("SqlImportUtil.excuteSqlFileByFilePath执行异常:" + CommonUtil.getExceptionDetailInfo(e));
            throw new RiccBizException(ResManager.loadKDString("SqlImportUtil.excuteSqlFileByFilePath执行异常，请检查后台日志。","SqlImportUtil_0","sys-ricc-common",new Object[0]),e);
        }
        return executeSql(dbRoute,sqlStr);
     }

    public static String readAllFileLines(String filePath) throws IOException {
        StringBuilder content = new StringBuilder();
        // A resource path that cannot be found yields a null stream, and building the reader on it
        // then throws.
        try (InputStream inputStream = SqlImportUtil.class.getResourceAsStream(filePath);
             InputStreamReader inReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader(inReader)) {
            String tempStr;
            while ((tempStr = reader.readLine()) != null) {
                // Lines are joined with a newline, so a "--" line comment ends at its own line
                // and tokens on adjacent lines stay apart; for example "a" and "b" become "a\nb".
                content.append(tempStr).append('\n');
            }
        }
        return content.toString();
    }

    /**
     * jdbc方式执行sql语句
     * @param dbRoute 指定数据库路由
     * @param sqlStr sql语句
     * @return boolean
     */
    public static boolean executeSql(DBRoute dbRoute,String sqlStr){
        boolean success=false;
        // The SQL runs in its own new transaction, so rolling it back does not affect a caller's
        // transaction.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 在新事务中执行SQL，失败时回滚
                DB.execute(dbRoute, sqlStr);
                success = true;
            } catch (Exception e) {
                // Errors are logged and reported only through the false return value; the caller
                // gets no exception.
                log.error("sql执行失败："+e.getMessage(),e);
                txHandle.markRollback();
            }
        }
        return success;
    }

}
