/*
 * Another name for the reflective method reference ModelFunctionReference.
 */
package references

import tracing.ModelFunctionReference

typealias BiFunctionReference = ModelFunctionReference
