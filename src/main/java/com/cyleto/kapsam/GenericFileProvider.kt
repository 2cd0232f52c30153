/*
 * A FileProvider subclass with no overrides that inherits all of its behaviour.
 */
package com.cyleto.kapsam

import androidx.core.content.FileProvider

class GenericFileProvider : FileProvider() { }
