/*
 * Page names for tracking; trackingName sends each constant's value.
 */
package nl.brabetor.app.core.analytics.model

import nl.brabetor.app.core.analytics.TrackingValue

enum class PageView(override val value: String) : TrackingValue { PRIVACY("privacy_policy") }
