package E4

import tracing.ModelFunctionReference

typealias f0_2 = ModelFunctionReference
