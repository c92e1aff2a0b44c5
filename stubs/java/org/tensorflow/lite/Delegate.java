/*
 * Stand-in for TensorFlow Lite's delegate type (the served AAR's native engine loads only on
 * Android; see Interpreter.java).
 */
package org.tensorflow.lite;

public interface Delegate {
    default void close() {}
}
