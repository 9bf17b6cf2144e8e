CREATE INDEX IF NOT EXISTS route_details_route ON route_details (ROUTE_ID);
