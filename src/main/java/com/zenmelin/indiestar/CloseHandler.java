/*
 * Holds the Unity object and method that get popup close messages.
 */
package com.zenmelin.indiestar;

public class CloseHandler {
    public String gameObject;
    public String method;
    
    public CloseHandler(String _gameObject, String _method){
        gameObject = _gameObject;
        method = _method;
    }
}
