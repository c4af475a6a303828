/*
 * Defines the single shared instance of the navigation graph with route "bottom". It holds no
 * destinations of its own and groups four nested graphs, starting at HomeGraph. Route, start route
 * and default transitions are static fields, each set once during class initialization and
 * returned by plain getters. Arguments, deep links, base route and argument parsing fall through
 * to the NavGraphSpec defaults. The graph takes no arguments, so every args method works with
 * Unit: each Object-returning overload calls a void twin and then returns Unit.INSTANCE.
 */
package com.ramcosta.composedestinations.generated.navgraphs;

import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.lifecycle.SavedStateHandle;

import java.util.List;

import kotlin.Unit;
import unnamed.DefaultNavTransitions;
import unnamed.Lists;
import androidx.navigation.NamedNavArgument;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavDeepLink;
import unnamed.NavDestination;
import unnamed.NavGraph;
import unnamed.NavGraphBase;
import unnamed.NavGraphSpec;
import unnamed.NavGraphTransitions;
import unnamed.NavRoute;
import unnamed.RouteSpec;

/**
 * Graph {BottomGraph}
 */
@Keep
public final class BottomGraph extends NavGraphBase implements NavGraphSpec {
	/**
	 * Only instance, since the constructor is private. It is created before the static block and
	 * defaultTransitions run, so the constructor must not read those fields.
	 */
	public static final BottomGraph INSTANCE = new BottomGraph();

	private static final RouteSpec startRoute;

	private static final String route = "bottom";

	public static final int $stable = 8;

	public List<NamedNavArgument> getArguments() {
		return NavGraphSpec.super.getArguments();
	}

	public NavRoute invoke() {
		return NavGraphSpec.super.invoke();
	}

	public String getBaseRoute() {
		return NavGraphSpec.super.getBaseRoute();
	}

	public NavGraphTransitions getDefaultTransitions() {
		return defaultTransitions;
	}

	public List<NavDeepLink> getDeepLinks() {
		return NavGraphSpec.super.getDeepLinks();
	}

	public List<NavDestination> getDestinations() {
		// No destinations are attached directly; the nested graphs below supply the screens.
		return Lists.emptyList();
	}

	public List<NavGraph> getNestedNavGraphs() {
		// Order is Home, Favorites, ShoppingList, More. Reading each INSTANCE runs that graph's
		// class initialization the first time.
		return Lists.listOf(
			new NavGraph[] {
				HomeGraph.INSTANCE,
				FavoritesGraph.INSTANCE,
				ShoppingListGraph.INSTANCE,
				MoreGraph.INSTANCE
			}
		);
	}

	public String getRoute() {
		return route;
	}

	public RouteSpec getStartRoute() {
		return startRoute;
	}

	public String toString() {
		return "BottomGraph";
	}

	private BottomGraph() {
	}

	static {
		// Reading HomeGraph.INSTANCE fully initializes HomeGraph first, so its own start route is
		// set before this graph points at it. A nested graph can serve as a start route because it
		// is a RouteSpec.
		RouteSpec homeRoute = HomeGraph.INSTANCE;
		startRoute = homeRoute;
	}

	/**
	 * Declared after the static block, so it is assigned last during class initialization; code
	 * run earlier in that initialization would see null here.
	 */
	private static final NavGraphTransitions defaultTransitions = DefaultNavTransitions.BOTTOM;

	public Unit argsFrom(NavBackStackEntry backStackEntry) {
		return NavGraphSpec.super.argsFrom(backStackEntry);
	}

	/**
	 * Object-typed twin of argsFrom(NavBackStackEntry); it returns the same Unit.
	 */
	public Object argsFrom_2(NavBackStackEntry backStackEntry) {
		return argsFrom(backStackEntry);
	}

	/**
	 * Any exception from the interface default propagates; otherwise the result is Unit.INSTANCE.
	 */
	public Object argsFrom(Bundle bundle) {
		argsFrom_3(bundle);
		return Unit.INSTANCE;
	}

	public void argsFrom_3(Bundle bundle) {
		NavGraphSpec.super.argsFrom(bundle);
	}

	public Object argsFrom(SavedStateHandle savedStateHandle) {
		argsFrom_4(savedStateHandle);
		return Unit.INSTANCE;
	}

	public void argsFrom_4(SavedStateHandle savedStateHandle) {
		NavGraphSpec.super.argsFrom(savedStateHandle);
	}

	/**
	 * Same pattern as argsFrom: the void twin runs the NavGraphSpec check and Unit.INSTANCE is
	 * returned.
	 */
	public Object requireGraphArgs(NavBackStackEntry backStackEntry) {
		requireGraphArgs_2(backStackEntry);
		return Unit.INSTANCE;
	}

	public void requireGraphArgs_2(NavBackStackEntry backStackEntry) {
		NavGraphSpec.super.requireGraphArgs(backStackEntry);
	}

	public Object requireGraphArgs(Bundle bundle) {
		requireGraphArgs_3(bundle);
		return Unit.INSTANCE;
	}

	public void requireGraphArgs_3(Bundle bundle) {
		NavGraphSpec.super.requireGraphArgs(bundle);
	}

	public Object requireGraphArgs(SavedStateHandle savedStateHandle) {
		requireGraphArgs_4(savedStateHandle);
		return Unit.INSTANCE;
	}

	public void requireGraphArgs_4(SavedStateHandle savedStateHandle) {
		NavGraphSpec.super.requireGraphArgs(savedStateHandle);
	}

	public NavRoute invoke(Unit navArgs) {
		return NavGraphSpec.super.invoke(navArgs);
	}

	// Untyped entry point, delegates to the typed invoke
	public NavRoute invoke(Object navArgs) {
		// A null argument passes the cast and reaches invoke(Unit) as null; any other non-Unit
		// object throws ClassCastException.
		return invoke((Unit) navArgs);
	}
}
