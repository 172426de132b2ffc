/*
 * An empty class; WebActivity passes one instance to WebScreenModel.
 */
package navigation

class RouteMapper
