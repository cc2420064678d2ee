// Stand-in for the router's app-side library.
package xyz.drameto.pigeon.annotation;

public @interface Dispatcher {
    String path();
}
