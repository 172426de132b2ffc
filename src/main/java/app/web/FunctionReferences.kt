/*
 * Two extra names for the reflective method reference class ModelFunctionReference.
 */
package app.web

import tracing.ModelFunctionReference

typealias TriFunctionReference = ModelFunctionReference

typealias QuadFunctionReference = ModelFunctionReference
