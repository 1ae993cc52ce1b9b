/*
 * Declares no fields or methods; instances carry no data.
 */
package com.cysabex.nethunter.response;

public class ListModel {
}
