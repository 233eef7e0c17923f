import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

public class Example {
    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "jdbc:selnerio://SYSADM:sysadm@localhost:1360/DEMO";
        try (Connection con = DriverManager.getConnection(url);
             Statement st = con.createStatement()) {
            st.executeUpdate("create table GREETING (ID INTEGER, TEXT VARCHAR(20))");
            st.executeUpdate("insert into GREETING values (1, 'Hello'), (2, 'World')");
            try (ResultSet rs = st.executeQuery("select ID, TEXT from GREETING order by ID")) {
                while (rs.next())
                    System.out.println(rs.getInt(1) + " " + rs.getString("TEXT"));
            }
            st.executeUpdate("drop table GREETING");
        }
    }
}
