/*
 * Defines the single shared instance of the nested graph with route "shopping_list". Its one
 * destination, ShoppingListDestination, is also its start route, set inline rather than in a
 * static block. Default transitions are null. Arguments, deep links, base route and nested graphs
 * come from the NestedNavGraphSpec defaults. With no arguments, all args and invoke overloads use
 * Unit, and the Object-typed ones forward to void or Unit-typed twins.
 */
package com.ramcosta.composedestinations.generated.navgraphs;

import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.lifecycle.SavedStateHandle;

import java.util.List;

import kotlin.Unit;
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
import unnamed.ShoppingListDestination;

/**
 * Graph {ShoppingListGraph}
 */
@Keep
public final class ShoppingListGraph extends NavGraphBase implements NestedNavGraphSpec {
	/**
	 * Created before startRoute and defaultTransitions are assigned, so the private constructor
	 * must not read them.
	 */
	public static final ShoppingListGraph INSTANCE = new ShoppingListGraph();

	/**
	 * Initialized in textual order right after INSTANCE; reading ShoppingListDestination.INSTANCE
	 * triggers that class's initialization.
	 */
	private static final RouteSpec startRoute = ShoppingListDestination.INSTANCE;

	private static final String route = "shopping_list";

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
		// Single destination, the same object as the start route.
		return Lists.listOf(ShoppingListDestination.INSTANCE);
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
		return "ShoppingListGraph";
	}

	private ShoppingListGraph() {
	}

	/**
	 * Null, so the graph sets no default transitions of its own.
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
	 * Delegates to argsFrom_3 and then returns Unit.INSTANCE; exceptions from the default
	 * propagate.
	 */
	public Object argsFrom(Bundle bundle) {
		argsFrom_3(bundle);
		return Unit.INSTANCE;
	}

	public void argsFrom_3(Bundle bundle) {
		NestedNavGraphSpec.super.argsFrom(bundle);
	}

	/**
	 * SavedStateHandle form, with the same Unit result.
	 */
	public Object argsFrom(SavedStateHandle savedStateHandle) {
		argsFrom_4(savedStateHandle);
		return Unit.INSTANCE;
	}

	public void argsFrom_4(SavedStateHandle savedStateHandle) {
		NestedNavGraphSpec.super.argsFrom(savedStateHandle);
	}

	/**
	 * Calls the void twin for its check and then returns Unit.INSTANCE.
	 */
	public Object requireGraphArgs(NavBackStackEntry backStackEntry) {
		requireGraphArgs_2(backStackEntry);
		return Unit.INSTANCE;
	}

	public void requireGraphArgs_2(NavBackStackEntry backStackEntry) {
		NestedNavGraphSpec.super.requireGraphArgs(backStackEntry);
	}

	/**
	 * Bundle form of the same check.
	 */
	public Object requireGraphArgs(Bundle bundle) {
		requireGraphArgs_3(bundle);
		return Unit.INSTANCE;
	}

	public void requireGraphArgs_3(Bundle bundle) {
		NestedNavGraphSpec.super.requireGraphArgs(bundle);
	}

	/**
	 * SavedStateHandle form of the same check.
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
		// Null passes the cast unchanged; any non-Unit object throws ClassCastException.
		return invoke((Unit) navArgs);
	}
}
