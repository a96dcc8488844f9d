/*
 * Declares the UploadDto type with no fields, methods or superclass beyond Object.
 */
package com.zalvorio.carposmobile.models;

public class UploadDto {
}
