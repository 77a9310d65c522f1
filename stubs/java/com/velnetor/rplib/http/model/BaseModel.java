/*
 * Stand-in for the red-packet SDK's reply model.
 */
package com.velnetor.rplib.http.model;

public class BaseModel {
}
