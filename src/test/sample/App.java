// Test data: a sample app.
import android.app.Activity;
import xyz.drameto.pigeon.annotation.*;
import xyz.drameto.pigeon.runtime.SchemeManager;

public class App {
    @RouteNode("main")
    public static class Main extends Activity {
        @Param("name") String name;
        @Param("age") int age;
        @Param("vip") boolean vip;

        public String toString() { return name + age + vip; }
    }

    @RouteNode("old") public static class Old {}
    @RouteNode("new") public static class New { @InjectPoint public static Other other() { return null; } }
    @Dispatcher(path = "web") public static class Web {}
    /**
     * Interceptors are declared out of index order, so the generated code must sort them.
     */
    @Interceptor(index = 1) public static class Second {}
    @Interceptor public static class Last {}
    @Interceptor(index = 0) public static class First {}
    /**
     * The only Runnable implementation, so both Lib points bind to it.
     */
    @Impl public static class Service implements Runnable { public void run() {} }
    @Impl public static class Other {}

    /**
     * Packed into lib.jar, making its inject points part of a jar input.
     */
    public static class Lib {
        @InjectPoint public static Runnable service() { return null; }
        @InjectPoint(singleton = true) public static Runnable shared() { return null; }
    }
}
