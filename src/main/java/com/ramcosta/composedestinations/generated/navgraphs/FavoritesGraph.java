/*
 * Defines the single shared instance of the nested graph with route "favorites". Its one
 * destination, FavoritesDestination, is also its start route. Default transitions are null.
 * Arguments, deep links, base route and nested graphs come from the NestedNavGraphSpec defaults.
 * The graph takes no arguments, so argsFrom, requireGraphArgs and invoke all work with Unit, and
 * each Object-returning overload delegates to a void or Unit-typed twin.
 */
package com.ramcosta.composedestinations.generated.navgraphs;

import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.lifecycle.SavedStateHandle;

import java.util.List;

import kotlin.Unit;
import unnamed.FavoritesDestination;
import unnamed.Lists;
import androidx.navigation.NamedNavArgument;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavDeepLink;
import unnamed.NavDestination;
import unnamed.NavGraph;
import unnamed.NavGraphBase;
import unnamed.NavRoute;
import unnamed.NavTransitions;
import unnamed.NestedNavGraphSpec;
import unnamed.RouteSpec;

/**
 * Graph {FavoritesGraph}
 */
@Keep
public final class FavoritesGraph extends NavGraphBase implements NestedNavGraphSpec {
	/**
	 * Created before the static block sets startRoute, so the private constructor must not read
	 * startRoute.
	 */
	public static final FavoritesGraph INSTANCE = new FavoritesGraph();

	private static final RouteSpec startRoute;

	private static final String route = "favorites";

	public static final int $stable = 8;

	public List<NamedNavArgument> getArguments() {
		return NestedNavGraphSpec.super.getArguments();
	}

	public NavRoute invoke() {
		return NestedNavGraphSpec.super.invoke();
	}

	public String getBaseRoute() {
		return NestedNavGraphSpec.super.getBaseRoute();
	}

	public NavTransitions.Config getDefaultTransitions() {
		return defaultTransitions;
	}

	public List<NavDeepLink> getDeepLinks() {
		return NestedNavGraphSpec.super.getDeepLinks();
	}

	public List<NavDestination> getDestinations() {
		// Only destination here; BottomGraph lists this graph among its nested graphs.
		return Lists.listOf(FavoritesDestination.INSTANCE);
	}

	public List<NavGraph> getNestedNavGraphs() {
		return NestedNavGraphSpec.super.getNestedNavGraphs();
	}

	public String getRoute() {
		return route;
	}

	public RouteSpec getStartRoute() {
		return startRoute;
	}

	public String toString() {
		return "FavoritesGraph";
	}

	private FavoritesGraph() {
	}

	static {
		// Reading FavoritesDestination.INSTANCE triggers that class's initialization. After this,
		// getStartRoute no longer returns null.
		RouteSpec favoritesRoute = FavoritesDestination.INSTANCE;
		startRoute = favoritesRoute;
	}

	/**
	 * Null means this graph supplies no transitions of its own.
	 */
	private static final NavTransitions.Config defaultTransitions = null;

	public Unit argsFrom(NavBackStackEntry backStackEntry) {
		return NestedNavGraphSpec.super.argsFrom(backStackEntry);
	}

	/**
	 * Object-typed twin returning the same Unit as argsFrom(NavBackStackEntry).
	 */
	public Object argsFrom_2(NavBackStackEntry backStackEntry) {
		return argsFrom(backStackEntry);
	}

	/**
	 * Runs the interface default through argsFrom_3 for its side effects or exceptions, then
	 * always returns Unit.INSTANCE.
	 */
	public Object argsFrom(Bundle bundle) {
		argsFrom_3(bundle);
		return Unit.INSTANCE;
	}

	public void argsFrom_3(Bundle bundle) {
		NestedNavGraphSpec.super.argsFrom(bundle);
	}

	/**
	 * Same shape as the Bundle overload, but for a SavedStateHandle.
	 */
	public Object argsFrom(SavedStateHandle savedStateHandle) {
		argsFrom_4(savedStateHandle);
		return Unit.INSTANCE;
	}

	public void argsFrom_4(SavedStateHandle savedStateHandle) {
		NestedNavGraphSpec.super.argsFrom(savedStateHandle);
	}

	/**
	 * Each requireGraphArgs overload calls its void twin and then returns Unit.INSTANCE; any
	 * failure in the default propagates.
	 */
	public Object requireGraphArgs(NavBackStackEntry backStackEntry) {
		requireGraphArgs_2(backStackEntry);
		return Unit.INSTANCE;
	}

	public void requireGraphArgs_2(NavBackStackEntry backStackEntry) {
		NestedNavGraphSpec.super.requireGraphArgs(backStackEntry);
	}

	/**
	 * Bundle variant of the same Unit-returning check.
	 */
	public Object requireGraphArgs(Bundle bundle) {
		requireGraphArgs_3(bundle);
		return Unit.INSTANCE;
	}

	public void requireGraphArgs_3(Bundle bundle) {
		NestedNavGraphSpec.super.requireGraphArgs(bundle);
	}

	/**
	 * SavedStateHandle variant of the same Unit-returning check.
	 */
	public Object requireGraphArgs(SavedStateHandle savedStateHandle) {
		requireGraphArgs_4(savedStateHandle);
		return Unit.INSTANCE;
	}

	public void requireGraphArgs_4(SavedStateHandle savedStateHandle) {
		NestedNavGraphSpec.super.requireGraphArgs(savedStateHandle);
	}

	public NavRoute invoke(Unit navArgs) {
		return NestedNavGraphSpec.super.invoke(navArgs);
	}

	// Untyped entry point, delegates to the typed invoke
	public NavRoute invoke(Object navArgs) {
		// A null argument passes the cast; any other non-Unit object throws ClassCastException.
		return invoke((Unit) navArgs);
	}
}
